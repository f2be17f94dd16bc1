package org.postgresql.jdbc;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.postgresql.jdbc.alt.proxy.AnnotationsRegistry;
import org.postgresql.jdbc.alt.proxy.ClassGenerator;
import org.postgresql.jdbc.alt.proxy.GeneratedProxyRegistry;
import org.postgresql.jdbc.alt.replay.Replayable;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * Wraps JDBC objects in generated proxies: an object implementing an interface that a registered
 * configuration class is {@code @ProxyFor} gets a proxy whose {@code @Pre} methods run before the
 * delegated calls; results of such interfaces are wrapped the same way.
 */
public class ProxyFactory {
  private final AnnotationsRegistry annotationsRegistry = new AnnotationsRegistry();
  private final GeneratedProxyRegistry generatedProxyRegistry = new GeneratedProxyRegistry();

  public ProxyFactory(List<Class<? extends Replayable>> proxyConfigClasses) {
    annotationsRegistry.register(proxyConfigClasses);
  }

  /**
   * The proxy of the object for the most specific registered interface it implements; the
   * object itself when none applies (null and proxies included).
   *
   * @throws PSQLException (unchecked through the generated code) when the proxy can't be built
   */
  public Object proxyFor(Object obj) {
    if (obj == null) {
      return null;
    }
    Class<?> iface = findIface(obj.getClass());
    if (iface == null) {
      return obj;
    }
    AnnotationsRegistry.Value value = annotationsRegistry.get(iface);
    if (value.getSuperclass().isInstance(obj)) {
      return obj;
    }
    GeneratedProxyRegistry.Key key = new GeneratedProxyRegistry.Key(iface, value.getSuperclass());
    try {
      GeneratedProxyRegistry.Value generated = generatedProxyRegistry.get(key);
      if (generated == null) {
        Class<?> proxyClass = new ClassGenerator(key, annotationsRegistry).generateClass();
        generated = new GeneratedProxyRegistry.Value(
            proxyClass.getConstructor(iface, ProxyFactory.class));
        generatedProxyRegistry.put(key, generated);
      }
      Constructor<?> constructor = generated.getConstructor();
      return constructor.newInstance(obj, this);
    } catch (SQLException | ReflectiveOperationException e) {
      throw new IllegalStateException(new PSQLException("Can't build the proxy for " + iface.getName(),
          PSQLState.UNEXPECTED_ERROR, e));
    }
  }

  private Class<?> findIface(Class<?> clazz) {
    Class<?> found = null;
    Deque<Class<?>> pending = new ArrayDeque<>();
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      pending.addAll(Arrays.asList(c.getInterfaces()));
    }
    while (!pending.isEmpty()) {
      Class<?> candidate = pending.poll();
      pending.addAll(Arrays.asList(candidate.getInterfaces()));
      if (annotationsRegistry.get(candidate) != null
          && (found == null || found.isAssignableFrom(candidate))) {
        found = candidate;
      }
    }
    return found;
  }
}
