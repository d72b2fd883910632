/*
 * Base class for the maintenance-mode workflow actions. It holds the injected configuration,
 * injector, message tools and a shared singleton. The error helpers store localized messages for
 * the current request only. execute() hands a background job to the shared executor, but only when
 * no future is already stored for the concrete action class in the singleton's map. Locking on the
 * singleton makes that check-and-store atomic across requests.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Injector;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeService;
import com.zalvono.maintenance.MaintenanceModeSingleton;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.primeframework.mvc.action.result.annotation.Redirect;
import org.primeframework.mvc.action.result.annotation.Status;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.MessageType;
import org.primeframework.mvc.message.SimpleFieldMessage;
import org.primeframework.mvc.message.SimpleMessage;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.primeframework.mvc.message.scope.MessageScope;

@Redirect(uri = "/maintenance-mode-workflow")
@Status.List({
    @Status(code = "not-allowed", status = 405),
    @Status(code = "not-implemented", status = 501)
})
public abstract class BaseMaintenanceModeAction {
  // Shared across requests: its future map holds each action's background job, and its monitor
  // serializes execute().
  public final MaintenanceModeSingleton singleton;

  public boolean failure;

  protected final ZalvonoConfiguration configuration;

  protected final Injector injector;

  protected final MessageProvider messageProvider;

  protected final MessageStore messageStore;

  protected BaseMaintenanceModeAction(ZalvonoConfiguration configuration, Injector injector, MessageProvider messageProvider, MessageStore messageStore,
                                      MaintenanceModeSingleton singleton) {
    this.configuration = configuration;
    this.injector = injector;
    this.messageProvider = messageProvider;
    this.messageStore = messageStore;
    this.singleton = singleton;
  }

  // The message text is looked up by code with no arguments and kept in request scope, so it is
  // gone after this request.
  protected void addFieldError(String field, String code) {
    messageStore.add(MessageScope.REQUEST,
        new SimpleFieldMessage(MessageType.ERROR, field, code, messageProvider.getMessage(code)));
  }

  // The values fill placeholders in the message resolved for code.
  protected void addGeneralError(String code, Object... values) {
    messageStore.add(MessageScope.REQUEST,
        new SimpleMessage(MessageType.ERROR, code, messageProvider.getMessage(code, values)));
  }

  protected void execute(Callable<?> callable) {
    // Once the executor is shut down this returns quietly, so the caller cannot tell the job was
    // skipped.
    if (MaintenanceModeService.EXECUTOR_SERVICE.get().isShutdown()) {
      // The shutdown has already been called, so don't attempt to execute another job
      return;
    }

    // Concurrent requests check and store the future one at a time.
    synchronized (singleton) {
      // The null check and the store must share one lock, or two requests could both see null and
      // submit the job twice.
      if (getFuture() == null) {
        Future<?> future = MaintenanceModeService.EXECUTOR_SERVICE.get().submit(callable);
        setFuture(future);
      }
    }
  }

  // The key comes from the runtime class, so each subclass gets its own slot, e.g.
  // MaintenanceModeDoneAction uses "MaintenanceModeDoneActionFuture". The cast is unchecked and
  // the caller picks T.
  protected <T> Future<T> getFuture() {
    Map<String, Future<?>> futureMap = singleton.getMaintenanceModeFutures();
    String futureKey = getClass().getSimpleName() + "Future";
    return (Future<T>) futureMap.get(futureKey);
  }

  // Only called from execute() while holding the singleton lock.
  private void setFuture(Future<?> future) {
    Map<String, Future<?>> futureMap = singleton.getMaintenanceModeFutures();
    String futureKey = getClass().getSimpleName() + "Future";
    futureMap.put(futureKey, future);
  }
}
