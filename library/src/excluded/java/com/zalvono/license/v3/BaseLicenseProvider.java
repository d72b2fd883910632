package com.zalvono.license.v3;

import com.zalvono.license.v3.domain.BaseLicense;
import com.zalvono.license.v3.domain.LicenseContainer;
import com.zalvono.license.v3.domain.LicenseResult;
import com.zalvono.license.v3.local.LocalLicenseSystem;
import com.zalvono.license.v3.network.NetworkLicenseSystem;

import java.io.Closeable;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the base support for Licenses.
 *
 * @param <T> The type of the license.
 */
public abstract class BaseLicenseProvider<T extends BaseLicense<T>> implements LicenseProvider<T>, Closeable {

  /**
   * One core thread runs both reloaders, so local and network reloads never overlap each other.
   */
  private final ScheduledThreadPoolExecutor executor;

  private final LocalLicenseSystem<T> localLicenseSystem;

  private final LocalReloader localReloader;

  private final NetworkLicenseSystem<T> networkLicenseSystem;

  private final NetworkReloader networkReloader;

  /**
   * Volatile so that threads calling getLicenseContainer see swaps made on the license thread. It
   * is null until a valid license loads, and again after disconnect.
   */
  private volatile LicenseContainer<T> container;

  protected BaseLicenseProvider(LocalLicenseSystem<T> localLicenseSystem, NetworkLicenseSystem<T> networkLicenseSystem,
                                Duration networkReloadInterval, Duration localReloadInterval) {

    // The thread is a daemon, so it alone does not keep the JVM running. After close, AbortPolicy
    // rejects any new submission.
    this.executor = new ScheduledThreadPoolExecutor(1,
        r -> {
          Thread t = new Thread(r);
          t.setName("License Thread");
          t.setDaemon(true);

          return t;
        },
        new ThreadPoolExecutor.AbortPolicy());

    this.localLicenseSystem = localLicenseSystem;
    // Both systems must be set before reload() below. It runs synchronously here and can leave the
    // container null without throwing.
    this.networkLicenseSystem = networkLicenseSystem;

    // Load the license on startup.
    reload();

    // Periodically load from local filesystem in case external process updates the filesystem.
    long localReloadIntervalMilliseconds = localReloadInterval.toMillis();
    this.localReloader = new LocalReloader(localLicenseSystem);
    // The first run comes one interval after construction, because reload() already ran. A zero or
    // negative interval makes scheduleAtFixedRate throw IllegalArgumentException.
    executor.scheduleAtFixedRate(localReloader, localReloadIntervalMilliseconds, localReloadIntervalMilliseconds, TimeUnit.MILLISECONDS);

    // Periodically check the Network license server and persist a copy of the license to the local filesystem.
    long networkReloadIntervalMilliseconds = networkReloadInterval.toMillis();
    this.networkReloader = new NetworkReloader(localLicenseSystem, networkLicenseSystem);
    // A run that overruns its period delays the next run instead of running alongside it.
    executor.scheduleAtFixedRate(networkReloader, networkReloadIntervalMilliseconds, networkReloadIntervalMilliseconds, TimeUnit.MILLISECONDS);
  }

  @Override
  public void close() {
    // Stops future runs and lets a running reload finish, waiting at most one minute.
    executor.shutdown();
    try {
      executor.awaitTermination(1L, TimeUnit.MINUTES);
    } catch (InterruptedException ignore) {
      // Ignore, we are shutting down anyway
    }
  }

  @Override
  public boolean disconnect() {
    // Cleared first, so getLicenseContainer returns null even if the network disconnect returns
    // false.
    container = null;
    return networkLicenseSystem.disconnect();
  }

  @Override
  public LicenseContainer<T> getLicenseContainer() {
    return container;
  }

  @Override
  public LicenseResult<T> regenerate() {
    // Only a successful, valid license replaces the container and is stored. A successful result
    // with an invalid license is still returned, so success alone does not mean it was adopted.
    LicenseResult<T> result = networkLicenseSystem.regenerate();
    if (result.success() && result.container() != null && result.container().license().isValid()) {
      this.container = result.container();
      localLicenseSystem.store(container); // Saved already validated container
    } else {
      return result;
    }
    return result;
  }

  @Override
  public LicenseResult<T> reload() {
    // The local copy is tried first. The network is used only if the local load failed, is empty
    // or is invalid, and a valid download is stored locally. The returned result comes from the
    // last source tried.
    LicenseResult<T> result = localLicenseSystem.load();
    if (result.success() && result.container() != null && result.container().license().isValid()) {
      this.container = result.container();
    } else {
      result = networkLicenseSystem.download();
      if (result.success() && result.container() != null && result.container().license().isValid()) {
        this.container = result.container();
        localLicenseSystem.store(container); // Saved already validated container
      } else {
        return result;
      }
    }
    return result;
  }

  /**
   * This method is called when the scheduled license thread completes, and a new {@link LicenseContainer} was able to be reloaded.
   *
   * @param existingLicense The existing license that was loaded into this JVM before the reload was attempted. This license may be null if the license wasn't loaded
   *                        yet.
   */
  public void scheduledLicenseReloadComplete(LicenseContainer<T> existingLicense) {
    // No Op
  }

  /**
   * This method is called when the scheduled local license reload completes, whether or not the license could be loaded from the local filesystem.
   *
   * @param existingLicense The existing license that was loaded into this JVM before the reload was attempted. This license may be null if the license wasn't loaded
   *                        yet.
   */
  public void scheduledLocalLicenseReloadComplete(LicenseContainer<T> existingLicense) {
    // No Op
  }

  /**
   * Defaults to {@code true}, can be overridden to conditionally enable local system reloading.
   *
   * @return true if the scheduled reload of the local system should try to load the license, or false if the scheduled reload should not attempt to reload.
   */
  public boolean shouldScheduledLocalReload() {
    return true;
  }

  /**
   * Defaults to {@code true}, can be overridden to conditionally enable network system reloading.
   *
   * @return true if the scheduled reload of the network system should try to contact the license server, or false if the scheduled reload should not attempt to connect
   * to the license server.
   */
  public boolean shouldScheduledNetworkReload() {
    return true;
  }

  /**
   * Runs on the caller's thread and skips shouldScheduledLocalReload, so it can run alongside the
   * scheduled thread.
   */
  protected void runLocalReloader() {
    localReloader._run();
  }

  /**
   * Runs on the caller's thread and skips shouldScheduledNetworkReload, so it can run alongside
   * the scheduled thread.
   */
  protected void runNetworkReloader() {
    networkReloader._run();
  }

  private class LocalReloader implements Runnable {
    private final LocalLicenseSystem<T> localLicenseSystem;

    private final Logger logger = LoggerFactory.getLogger(LocalReloader.class);

    public LocalReloader(LocalLicenseSystem<T> localLicenseSystem) {
      this.localLicenseSystem = localLicenseSystem;
    }

    @Override
    public void run() {
      // Checked on every tick, so an override can switch reloading on or off at runtime.
      if (shouldScheduledLocalReload()) {
        _run();
      }
    }

    public void _run() {
      // This snapshot is the pre-reload container passed to the callback, because the field is
      // reassigned below.
      @SuppressWarnings("LocalVariableHidesMemberVariable") LicenseContainer<T> container = BaseLicenseProvider.this.container; // Snapshot the container
      try {
        LicenseResult<T> result = localLicenseSystem.load();
        // A failed local load disables the current license instead of keeping it.
        if (!result.success()) {
          logger.error("Error reloading local license. Disabling license. Error was [{}]", result.error());
          if (BaseLicenseProvider.this.container != null) {  // If we already have a license, disable it
            BaseLicenseProvider.this.container = BaseLicenseProvider.this.container.disable();
          }
          scheduledLocalLicenseReloadComplete(container);
          return;
        }
        // A successful load with no container keeps the current license. Validity is not checked
        // here, unlike in reload().
        if (result.container() != null) {
          BaseLicenseProvider.this.container = result.container();
        }
      } catch (Throwable t) {
        logger.error("Error reloading local license. Disabling license. See stack trace for error", t);
        if (BaseLicenseProvider.this.container != null) {  // If we already have a license, disable it
          BaseLicenseProvider.this.container = BaseLicenseProvider.this.container.disable();
        }
      }

      // Reached on success and after an exception. The failure path above sends its own
      // notification before returning.
      scheduledLocalLicenseReloadComplete(container);
    }
  }

  private class NetworkReloader implements Runnable {
    private final LocalLicenseSystem<T> localLicenseSystem;

    private final Logger logger = LoggerFactory.getLogger(NetworkReloader.class);

    private final NetworkLicenseSystem<T> networkLicenseSystem;

    /**
     * Starts 25 hours back so the first failure logs at once. After that, errors log at most once
     * per 24 hours.
     */
    private ZonedDateTime lastErrorLog = ZonedDateTime.now().minusHours(25);

    public NetworkReloader(LocalLicenseSystem<T> localLicenseSystem, NetworkLicenseSystem<T> networkLicenseSystem) {
      this.localLicenseSystem = localLicenseSystem;
      this.networkLicenseSystem = networkLicenseSystem;
    }

    @Override
    public void run() {
      if (shouldScheduledNetworkReload()) {
        _run();
      }
    }

    public void _run() {
      try {
        LicenseResult<T> result = networkLicenseSystem.download();
        if (!result.success()) {
          // A failed download keeps the current container. An air-gapped license also silences the
          // log, but only for unsuccessful results, not for thrown exceptions.
          boolean airGapped = container != null && container.license() != null && container.license().airGapped;
          if (!airGapped && lastErrorLog.isBefore(ZonedDateTime.now().minusHours(24))) {
            logger.error("Unable to contact " + networkLicenseSystem.url() + " for license details. Error message was [{}]", result.error());
            lastErrorLog = ZonedDateTime.now();
          }

          return;
        }

        // Stored before the swap so that a later local reload reads this license rather than an
        // older file.
        localLicenseSystem.store(result.container());

        LicenseContainer<T> existingLicenseContainer = container; // Grab the container before resetting for the notification about license reload complete
        container = result.container();

        scheduledLicenseReloadComplete(existingLicenseContainer);
      } catch (Throwable t) {
        if (lastErrorLog.isBefore(ZonedDateTime.now().minusHours(24))) {
          logger.error("Unable to contact " + networkLicenseSystem.url() + " for license details. Error message is [" + t.getMessage() + "]", t);
          lastErrorLog = ZonedDateTime.now();
        }
      }
    }
  }
}
