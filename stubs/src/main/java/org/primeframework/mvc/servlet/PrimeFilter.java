/*
 * Stand-in for the Prime MVC web framework (org.primeframework.mvc), which no registry serves. Only what the project
 * calls is here.
 */
package org.primeframework.mvc.servlet;

import com.google.inject.Injector;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.action.result.annotation.Redirect;
import org.primeframework.mvc.action.result.annotation.Status;
import org.primeframework.mvc.control.form.annotation.FormPrepareMethod;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.SimpleFieldMessage;
import org.primeframework.mvc.message.SimpleMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the application's actions.
 * <p>
 * A request URI such as {@code /maintenance-mode-database-configuration} (after the context path) names the class
 * {@code MaintenanceModeDatabaseConfigurationAction}, looked for in each package of the init parameter
 * {@link #ACTION_PACKAGES} (comma-separated, in order; leading path segments name sub-packages). The class must carry
 * {@link Action}. It is made by the injector held in the servlet context attribute
 * {@link PrimeServletContextListener#GUICE_INJECTOR}, taken anew on every request; the request parameters are bound
 * to its public fields (dotted names into nested objects); its {@code get()} or {@code post()} is called by the HTTP
 * method (405 when it has none). The result code is answered by the {@link Redirect} (302) or {@link Status} of that
 * code on the class or a superclass; any other code renders a plain HTML page of the action's public fields, after its
 * {@link FormPrepareMethod} methods, and of the request's messages.
 * <p>
 * A URI without an action is served from the class path resource {@code pages<uri>.html} when there is one; otherwise
 * the request goes down the chain.
 */
public class PrimeFilter implements Filter {
  /**
   * The init parameter naming the packages of the actions, comma-separated.
   */
  public static final String ACTION_PACKAGES = "actionPackages";

  private static final Logger logger = LoggerFactory.getLogger(PrimeFilter.class);

  private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([^}]+)}");

  private static final Pattern URI = Pattern.compile("(/[a-z0-9]+(-[a-z0-9]+)*)+");

  private final List<String> actionPackages = new ArrayList<>();

  /**
   * Reads the action packages.
   */
  @Override
  public void init(FilterConfig config) {
    String packages = config.getInitParameter(ACTION_PACKAGES);
    if (packages == null) {
      logger.warn("The init parameter [" + ACTION_PACKAGES + "] is not set; no action will be served.");
      return;
    }
    for (String name : packages.split(",")) {
      if (!name.trim().isEmpty()) {
        actionPackages.add(name.trim());
      }
    }
  }

  /**
   * Serves the request by its action or page, or passes it down the chain.
   */
  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
      throws ServletException {
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    HttpServletResponse response = (HttpServletResponse) servletResponse;
    String uri = request.getRequestURI().substring(request.getContextPath().length());

    HttpServletRequest previous = ServletObjectsHolder.getServletRequest();
    ServletObjectsHolder.setServletRequest(request);
    try {
      Class<?> actionClass = URI.matcher(uri).matches() ? findAction(uri) : null;
      if (actionClass != null) {
        Injector injector = (Injector) request.getServletContext().getAttribute(PrimeServletContextListener.GUICE_INJECTOR);
        if (injector == null) {
          throw new ServletException("The servlet context has no attribute [" + PrimeServletContextListener.GUICE_INJECTOR + "].");
        }
        execute(injector.getInstance(actionClass), uri, request, response);
        return;
      }

      URL page = URI.matcher(uri).matches() ? resource("pages" + uri + ".html") : null;
      if (page != null) {
        response.setContentType("text/html; charset=UTF-8");
        try (InputStream in = page.openStream(); OutputStream out = response.getOutputStream()) {
          in.transferTo(out);
        }
        return;
      }

      chain.doFilter(request, response);
    } catch (IOException e) {
      throw new ServletException(e);
    } finally {
      ServletObjectsHolder.setServletRequest(previous);
    }
  }

  private static String camelCase(String kebab) {
    StringBuilder build = new StringBuilder();
    for (String word : kebab.split("-")) {
      build.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return build.toString();
  }

  private static ClassLoader classLoader() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return loader != null ? loader : PrimeFilter.class.getClassLoader();
  }

  private static boolean bindable(Class<?> type) {
    return type == String.class || type == Integer.class || type == int.class || type == Boolean.class ||
        type == boolean.class;
  }

  /**
   * A String as it is; an Integer parsed (null when it does not parse); a Boolean true for "true" or "on" (a checked
   * checkbox).
   */
  private static Object convert(Class<?> type, String value) {
    if (type == String.class) {
      return value;
    }
    if (type == Integer.class || type == int.class) {
      try {
        return Integer.valueOf(value.trim());
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on");
  }

  private static String escape(Object value) {
    String text = value == null ? "" : value.toString();
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * The public instance fields of a class, those of its superclasses first, each in declaration order.
   */
  private static List<Field> publicFields(Class<?> type) {
    Deque<Class<?>> hierarchy = new ArrayDeque<>();
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      hierarchy.push(c);
    }
    List<Field> fields = new ArrayList<>();
    for (Class<?> c : hierarchy) {
      for (Field field : c.getDeclaredFields()) {
        if (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
          fields.add(field);
        }
      }
    }
    return fields;
  }

  private static Field publicField(Class<?> type, String name) {
    for (Field field : publicFields(type)) {
      if (field.getName().equals(name)) {
        return field;
      }
    }
    return null;
  }

  private static URL resource(String name) {
    return classLoader().getResource(name);
  }

  private static boolean simple(Class<?> type) {
    return type.isPrimitive() || type.isEnum() || type == String.class || Number.class.isAssignableFrom(type) ||
        type == Boolean.class || type == Character.class;
  }

  /**
   * Sets the request parameters on the action's public fields. A dotted name walks into nested objects, making one
   * with its no-argument constructor when the field is null. Names without a field and fields of other types than
   * String, Integer and Boolean are skipped.
   */
  private void bindParameters(Object action, HttpServletRequest request) throws ServletException {
    for (Map.Entry<String, String[]> parameter : new TreeMap<>(request.getParameterMap()).entrySet()) {
      String[] path = parameter.getKey().split("\\.");
      Object target = action;
      try {
        for (int i = 0; i < path.length && target != null; i++) {
          Field field = publicField(target.getClass(), path[i]);
          if (field == null || Modifier.isFinal(field.getModifiers()) && i == path.length - 1) {
            logger.debug("No public field for the parameter [" + parameter.getKey() + "]; skipped.");
            break;
          }

          if (i == path.length - 1) {
            if (!bindable(field.getType())) {
              logger.debug("The field for the parameter [" + parameter.getKey() + "] has an unsupported type; skipped.");
            } else {
              Object value = convert(field.getType(), parameter.getValue()[0]);
              if (value != null || !field.getType().isPrimitive()) {
                field.set(target, value);
              }
            }
          } else if (simple(field.getType())) {
            break;
          } else {
            Object next = field.get(target);
            if (next == null && !Modifier.isFinal(field.getModifiers())) {
              next = field.getType().getDeclaredConstructor().newInstance();
              field.set(target, next);
            }
            target = next;
          }
        }
      } catch (ReflectiveOperationException e) {
        throw new ServletException("Unable to bind the parameter [" + parameter.getKey() + "].", e);
      }
    }
  }

  private void execute(Object action, String uri, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    bindParameters(action, request);

    Method method;
    try {
      method = action.getClass().getMethod(request.getMethod().toLowerCase(Locale.ROOT));
    } catch (NoSuchMethodException e) {
      response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return;
    }

    Object code = invoke(action, method);
    for (Class<?> c = action.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Redirect redirect : c.getDeclaredAnnotationsByType(Redirect.class)) {
        if (redirect.code().equals(code)) {
          response.sendRedirect(expand(action, redirect.uri()));
          return;
        }
      }
      for (Status status : c.getDeclaredAnnotationsByType(Status.class)) {
        if (status.code().equals(code)) {
          response.setStatus(status.status());
          return;
        }
      }
    }

    render(action, uri, request, response);
  }

  private String expand(Object action, String uri) throws ServletException {
    Matcher matcher = EXPRESSION.matcher(uri);
    StringBuilder build = new StringBuilder();
    while (matcher.find()) {
      Object value = action;
      try {
        for (String name : matcher.group(1).trim().split("\\.")) {
          Field field = value == null ? null : publicField(value.getClass(), name);
          value = field == null ? null : field.get(value);
        }
      } catch (IllegalAccessException e) {
        throw new ServletException(e);
      }
      matcher.appendReplacement(build, Matcher.quoteReplacement(value == null ? "" : value.toString()));
    }
    matcher.appendTail(build);
    return build.toString();
  }

  private Class<?> findAction(String uri) {
    String[] segments = uri.substring(1).split("/");
    StringBuilder relative = new StringBuilder();
    for (int i = 0; i < segments.length - 1; i++) {
      relative.append('.').append(segments[i].replace("-", ""));
    }
    relative.append('.').append(camelCase(segments[segments.length - 1])).append("Action");

    for (String actionPackage : actionPackages) {
      try {
        Class<?> type = Class.forName(actionPackage + relative, true, classLoader());
        if (type.isAnnotationPresent(Action.class) && !Modifier.isAbstract(type.getModifiers())) {
          return type;
        }
        logger.debug("The class [" + type.getName() + "] is not an action.");
      } catch (ClassNotFoundException e) {
        // Not in this package
      }
    }
    return null;
  }

  /**
   * The action's public fields by dotted name, nested objects opened (down to three levels).
   */
  private void flatten(Object object, String prefix, int depth, Map<String, Object> values) throws ServletException {
    for (Field field : publicFields(object.getClass())) {
      try {
        Object value = field.get(object);
        String name = prefix + field.getName();
        if (value == null || simple(field.getType()) || depth == 3 || publicFields(value.getClass()).isEmpty()) {
          values.put(name, value);
        } else {
          flatten(value, name + ".", depth + 1, values);
        }
      } catch (IllegalAccessException e) {
        throw new ServletException(e);
      }
    }
  }

  private Object invoke(Object action, Method method) throws ServletException {
    try {
      return method.invoke(action);
    } catch (InvocationTargetException e) {
      throw new ServletException("The action method [" + method + "] failed.", e.getCause());
    } catch (IllegalAccessException e) {
      throw new ServletException(e);
    }
  }

  /**
   * Renders the action's page: its messages and its public fields, as a form when the action takes a POST.
   */
  private void render(Object action, String uri, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    List<Method> prepareMethods = new ArrayList<>();
    for (Method method : action.getClass().getMethods()) {
      if (method.isAnnotationPresent(FormPrepareMethod.class)) {
        prepareMethods.add(method);
      }
    }
    for (Method method : prepareMethods) {
      invoke(action, method);
    }

    Map<String, Object> values = new LinkedHashMap<>();
    flatten(action, "", 0, values);
    boolean form = false;
    try {
      action.getClass().getMethod("post");
      form = true;
    } catch (NoSuchMethodException e) {
      // No POST: the fields are shown, not edited
    }

    MessageStore messageStore = new MessageStore();
    List<SimpleMessage> generalMessages = messageStore.getGeneralMessages();
    Map<String, List<SimpleFieldMessage>> fieldMessages = messageStore.getFieldMessages();

    response.setContentType("text/html; charset=UTF-8");
    PrintWriter out = response.getWriter();
    out.println("<!DOCTYPE html>");
    out.println("<html><head><meta charset=\"UTF-8\"><title>" + escape(uri) + "</title></head><body>");
    out.println("<h1>" + escape(uri) + "</h1>");
    if (!generalMessages.isEmpty() || !fieldMessages.isEmpty()) {
      out.println("<ul class=\"errors\">");
      for (SimpleMessage message : generalMessages) {
        out.println("<li class=\"" + message.type.name().toLowerCase(Locale.ROOT) + "\">" + escape(message.message) + "</li>");
      }
      for (List<SimpleFieldMessage> messages : fieldMessages.values()) {
        for (SimpleFieldMessage message : messages) {
          out.println("<li class=\"field-" + message.type.name().toLowerCase(Locale.ROOT) + "\" data-field=\"" + escape(message.field) +
              "\">" + escape(message.field) + ": " + escape(message.message) + "</li>");
        }
      }
      out.println("</ul>");
    }

    if (form) {
      out.println("<form method=\"post\" action=\"" + escape(request.getContextPath() + uri) + "\">");
    }
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      String name = escape(entry.getKey());
      Object value = entry.getValue();
      if (!form) {
        out.println("<p>" + name + " = " + escape(value) + "</p>");
      } else if (value instanceof Boolean) {
        out.println("<p><label>" + name + " <input type=\"checkbox\" name=\"" + name + "\" value=\"true\"" +
            ((Boolean) value ? " checked" : "") + "></label></p>");
      } else {
        out.println("<p><label>" + name + " <input type=\"text\" name=\"" + name + "\" value=\"" + escape(value) +
            "\"></label></p>");
      }
    }
    if (form) {
      out.println("<p><button type=\"submit\">Submit</button></p>");
      out.println("</form>");
    }
    out.println("</body></html>");
    out.flush();
  }
}
