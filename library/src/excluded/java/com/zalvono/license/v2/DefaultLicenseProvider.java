package com.zalvono.license.v2;

import com.google.inject.Inject;
import com.zalvono.license.v2.domain.LicenseContainer;
import com.zalvono.license.v2.domain.LicenseResult;
import com.zalvono.license.v2.guice.LicenseLocalReload;
import com.zalvono.license.v2.guice.LicenseNetworkReload;
import com.zalvono.license.v2.local.LocalLicenseSystem;
import com.zalvono.license.v2.network.NetworkLicenseSystem;

import java.io.Closeable;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation of the LicenseProvider.
 */
@SuppressWarnings("unused")
public class DefaultLicenseProvider implements LicenseProvider, Closeable {
  // @formatter:off
  private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1,
      (r) -> {
        // Both reloaders share this single daemon thread, so scheduled runs never overlap each
        // other, and the thread does not keep the JVM alive.
        Thread t = new Thread(r);
        t.setName("License Thread");
        t.setDaemon(true);
        return t;
      },
      new ThreadPoolExecutor.AbortPolicy());
  // @formatter:on
  private final LocalLicenseSystem localLicenseSystem;
  private final LocalReloader localReloader;
  private final NetworkLicenseSystem networkLicenseSystem;
  private final NetworkReloader networkReloader;

  /**
   * Volatile so that a license swapped in by the license thread is seen by callers of getLicense.
   * It is null until a valid license loads, and again after disconnect.
   */
  private volatile LicenseContainer container;

  /**
   * @param localLicenseSystem           The local license system.
   * @param networkLicenseSystem         The remote license system.
   * @param networkReloadMilliseconds    The number of milliseconds to wait between checks for the license from the remote license provider
   * @param localReloadMilliseconds      The number of milliseconds to wait between checks for the license from the local license system
   */
  @SuppressWarnings("DataFlowIssue")
  @Inject
  public DefaultLicenseProvider(LocalLicenseSystem localLicenseSystem, NetworkLicenseSystem networkLicenseSystem,
                                @LicenseNetworkReload int networkReloadMilliseconds,
                                @LicenseLocalReload int localReloadMilliseconds) {
    this.localLicenseSystem = localLicenseSystem;
    this.networkLicenseSystem = networkLicenseSystem;

    // Load the existing license
    reload();

    // Start the local reload task
    localReloader = new LocalReloader(localLicenseSystem);
    // The first run comes one full interval after construction, because reload() has already
    // loaded the license. An interval of zero or less makes scheduleAtFixedRate throw
    // IllegalArgumentException.
    executor.scheduleAtFixedRate(localReloader, localReloadMilliseconds, localReloadMilliseconds, TimeUnit.MILLISECONDS);

    // Start the network reload task
    networkReloader = new NetworkReloader(localLicenseSystem, networkLicenseSystem);
    executor.scheduleAtFixedRate(networkReloader, networkReloadMilliseconds, networkReloadMilliseconds, TimeUnit.MILLISECONDS);
  }

  @Override
  public void close() {
    // After shutdown the periodic tasks are not run again. Any run already in progress gets up to
    // one minute to finish, and an interrupt only ends that wait early.
    executor.shutdown();

    try {
      executor.awaitTermination(1, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      // Ignore
    }
  }

  @Override
  public boolean disconnect() {
    // Cleared before the network call, so getLicense returns null whatever disconnect reports.
    this.container = null;
    return this.networkLicenseSystem.disconnect();
  }

  @Override
  public LicenseContainer getLicense() {
    return container;
  }

  @Override
  public LicenseResult regenerate() {
    LicenseResult result = networkLicenseSystem.regenerate();
    // Only a successful result that carries a container with no invalid schemes replaces the
    // in-memory license and is persisted. Otherwise the current license is kept and the result is
    // returned as is.
    if (result.success() && result.container() != null && result.container().license().invalidSchemes(Map.of()).size() == 0) {
      container = result.container();
      localLicenseSystem.store(container);
    }

    return result;
  }

  @Override
  public LicenseResult reload() {
    // Load the license from the local license system
    LicenseResult result = localLicenseSystem.load();
    // A valid local copy is used first, so no network call is made.
    if (result.success() && result.container() != null && result.container().license().invalidSchemes(Map.of()).isEmpty()) {
      container = result.container();
      return result;
    }

    // Load the updated license
    result = networkLicenseSystem.download();
    // A valid download is stored locally so that the next reload can find it there. If both
    // sources fail, the network result is returned and the container stays as it was, which at
    // startup means null.
    if (result.success() && result.container() != null && result.container().license().invalidSchemes(Map.of()).isEmpty()) {
      container = result.container();
      // Store the license if found
      localLicenseSystem.store(container);
      return result;
    }

    return result;
  }

  /**
   * Listener for updates to the license from the network version.
   * <p>
   * By default, this does nothing, but you can override it to provide a listener.
   *
   * @param existingLicense The existing license
   */
  public void scheduledLicenseReloadComplete(LicenseContainer existingLicense) {
  }

  /**
   * Listener for updates to the license from the local version.
   * <p>
   * By default, this does nothing, but you can override it to provide a listener.
   *
   * @param existingLicense The existing license
   */
  public void scheduledLocalLicenseReloadComplete(LicenseContainer existingLicense) {
  }

  /**
   * Override to control scheduling of the local reload.
   * <p>
   * By default, this returns true, but you can override it to control the scheduling of the local reload.
   *
   * @return true if the scheduled local reload should run.
   */
  public boolean shouldScheduledLocalReload() {
    return true;
  }

  /**
   * Override to control scheduling of the network reload.
   * <p>
   * By default, this returns true, but you can override it to control the scheduling of the network reload.
   *
   * @return true if the scheduled network reload should run.
   */
  public boolean shouldScheduledNetworkReload() {
    return true;
  }

  /**
   * Run the local reloader.
   * <p>
   * This executes the same logic as the scheduled LocalReloader, but at the point in time in which this is called, rather than at the point of
   * scheduled execution, and without consulting {@link #shouldScheduledLocalReload()}.
   * <p>
   * This is useful if your application has already made updates to the local license store and would like to notify the provider to invoke the side-effects contained in the LocalReloader without
   * waiting for the normal execution cycle.
   *
   * @see #scheduledLocalLicenseReloadComplete(LicenseContainer)
   */
  @SuppressWarnings("unused")
  protected void runLocalReloader() {
    localReloader._run();
  }

  /**
   * Run the network reloader.
   * <p>
   * This executes the same logic as the scheduled NetworkReloader, but at the point in time in which this is called, rather than at the point of
   * scheduled execution, and without consulting {@link #shouldScheduledNetworkReload()}.
   * <p>
   * This is useful if your application would like to invoke the side-effects contained in the NetworkReloader without waiting for the normal
   * execution cycle.
   *
   * @see #scheduledLicenseReloadComplete(LicenseContainer)
   */
  @SuppressWarnings("unused")
  protected void runNetworkReloader() {
    networkReloader._run();
  }

  /**
   * Load the license from the local license system.
   * <p>
   * This is run in the scheduled license thread. If the load fails, the in-memory {@link LicenseContainer} is disabled; if a license is loaded, it
   * replaces the in-memory one.
   * <p>
   * This should not throw an exception.
   *
   * @see #scheduledLocalLicenseReloadComplete(LicenseContainer)
   * @see #runLocalReloader()
   */
  private class LocalReloader implements Runnable {
    private final LocalLicenseSystem localLicenseSystem;
    private final Logger logger = LoggerFactory.getLogger(LocalReloader.class);

    public LocalReloader(LocalLicenseSystem localLicenseSystem) {
      this.localLicenseSystem = localLicenseSystem;
    }

    public void _run() {
      // Snapshot taken before loading, so the listener receives the container that was in place
      // before this run.
      LicenseContainer existingContainer = container;
      try {
        // Load up the license
        LicenseResult result = localLicenseSystem.load();
        if (!result.success()) {
          logger.error("Error reloading local license. Disabling license. Error was [{}]", result.error());

          // If the license system returned an error, disable the license
          if (container != null) {
            // Disabling needs an existing license, so a null container stays null.
            container = container.disable();
          }

          scheduledLocalLicenseReloadComplete(existingContainer);
          // Returning here keeps the listener from being called a second time below.
          return;
        }

        // A successful load with no container leaves the current license untouched.
        if (result.container() != null) {
          container = result.container();
        }
      } catch (Throwable t) {
        // Throwable is caught because an exception escaping a periodic task would stop all its
        // later runs. The listener is still called below.
        logger.error("Error reloading local license. Disabling license. See stack trace for error", t);

        // If loading the license failed, disable the license
        if (container != null) {
          container = container.disable();
        }
      }

      scheduledLocalLicenseReloadComplete(existingContainer);
    }

    @Override
    public void run() {
      if (DefaultLicenseProvider.this.shouldScheduledLocalReload()) {
        _run();
      }
    }
  }

  /**
   * Load the latest license from the remote license service.
   * <p>
   * This is meant to be run in a dedicated scheduled thread, to avoid concurrent runs.
   * <p>
   * If a license is downloaded, it will store it in the local license system and update the running instance of the license container.
   * <p>
   * This should not throw an exception.
   *
   * @see #scheduledLicenseReloadComplete(LicenseContainer)
   * @see #runNetworkReloader()
   */
  private class NetworkReloader implements Runnable {
    private final LocalLicenseSystem localLicenseSystem;
    private final Logger logger = LoggerFactory.getLogger(NetworkReloader.class);
    private final NetworkLicenseSystem networkLicenseSystem;
    /**
     * Starting 25 hours back lets the first failure be logged at once. After that, at most one log
     * is written per 24 hours: a failure logged at 10:00 silences failures until 10:00 the next
     * day.
     */
    private ZonedDateTime lastErrorLog = ZonedDateTime.now().minusHours(25);

    public NetworkReloader(LocalLicenseSystem localLicenseSystem, NetworkLicenseSystem networkLicenseSystem) {
      this.localLicenseSystem = localLicenseSystem;
      this.networkLicenseSystem = networkLicenseSystem;
    }

    public void _run() {
      try {
        LicenseResult result = networkLicenseSystem.download();
        if (!result.success()) {
          // While the current license is marked airGapped, a failed download is not logged. The
          // exception path below logs regardless of this flag.
          boolean airGapped = (container != null && container.license() != null && container.license().airGapped);
          if (!airGapped && lastErrorLog.isBefore(ZonedDateTime.now().minusHours(24))) {
            logger.error("Unable to contact " + networkLicenseSystem.url() + " for license details. Error message was [{}]", result.error());
            lastErrorLog = ZonedDateTime.now();
          }
          // Unlike a failed local load, a failed download leaves the in-memory license unchanged.
          return;
        }

        // The license is stored before the in-memory swap. If store throws, the container is not
        // replaced and the listener is not called.
        localLicenseSystem.store(result.container());

        LicenseContainer existingLicenseContainer = container;
        container = result.container();
        scheduledLicenseReloadComplete(existingLicenseContainer);
      } catch (Throwable t) {
        if (lastErrorLog.isBefore(ZonedDateTime.now().minusHours(24))) {
          logger.error("Unable to contact " + networkLicenseSystem.url() + " for license details. Error message is [" + t.getMessage() + "]", t);
          lastErrorLog = ZonedDateTime.now();
        }
      }
    }

    @Override
    public void run() {
      // Checked on every tick, so an override can pause or resume reloads while the task stays
      // scheduled.
      if (DefaultLicenseProvider.this.shouldScheduledNetworkReload()) {
        _run();
      }
    }
  }
}
