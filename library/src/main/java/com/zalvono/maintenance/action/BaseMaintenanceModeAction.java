package com.zalvono.maintenance.action;

import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeService;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.result.annotation.Redirect;
import org.primeframework.mvc.action.result.annotation.Status;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.MessageType;
import org.primeframework.mvc.message.SimpleFieldMessage;
import org.primeframework.mvc.message.SimpleMessage;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.primeframework.mvc.message.scope.MessageScope;

/**
 * This provides the base controller with common injection and methods shared between all maintenance mode actions.
 */
@Redirect(uri = "/maintenance-mode-workflow")
@Status.List({
    @Status(code = "not-allowed", status = 405),
    @Status(code = "not-implemented", status = 501)
})
public abstract class BaseMaintenanceModeAction {
  protected final ZalvonoConfiguration configuration;

  protected final MessageProvider messageProvider;

  protected final MessageStore messageStore;

  protected final ServletContext servletContext;

  // Set when a background task has finished with an error
  public boolean failure;

  protected BaseMaintenanceModeAction(ZalvonoConfiguration configuration, MessageProvider messageProvider, MessageStore messageStore, ServletContext servletContext) {
    this.configuration = configuration;
    this.messageProvider = messageProvider;
    this.messageStore = messageStore;
    this.servletContext = servletContext;
  }

  protected void addFieldError(String field, String key) {
    messageStore.add(MessageScope.REQUEST,
        new SimpleFieldMessage(MessageType.ERROR, field, key, messageProvider.getMessage(key)));
  }

  protected void addGeneralError(String key, Object... arguments) {
    messageStore.add(MessageScope.REQUEST,
        new SimpleMessage(MessageType.ERROR, key, messageProvider.getMessage(key, arguments)));
  }

  /**
   * If there is no future stored for this action yet, submit the Callable to be executed in a non-blocking fashion.
   * @param callable the task to submit
   */
  protected void execute(Callable<?> callable) {

    // if the executorService is shutdown, we may be in the maintenance mode transition to normal mode
    if (MaintenanceModeService.EXECUTOR_SERVICE.isShutdown()) {
      return;
    }

    // if the future doesn't exist, install it. Concurrent requests check and install one at a time.
    synchronized (servletContext) {
      if (getFuture() == null) {
        setFuture(MaintenanceModeService.EXECUTOR_SERVICE.submit(callable));
      }
    }
  }

  protected <T> Future<T> getFuture() {
    return (Future<T>) getMaintenanceModeFutures().get(this.getClass().getSimpleName() + "Future");
  }

  private void setFuture(Future<?> future) {
    getMaintenanceModeFutures().put(this.getClass().getSimpleName() + "Future", future);
  }

  private Map<String, Future<?>> getMaintenanceModeFutures() {
    synchronized (servletContext) {
      var futures = (Map<String, Future<?>>) servletContext.getAttribute(MaintenanceModeService.MaintenanceModeFutures);
      if (futures == null) {
        futures = new ConcurrentHashMap<String, Future<?>>();
        servletContext.setAttribute(MaintenanceModeService.MaintenanceModeFutures, futures);
      }

      return futures;
    }
  }
}
