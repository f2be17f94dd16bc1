package org.postgresql.core;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import org.postgresql.jdbc.alt.AltQueryExecutor;
import org.postgresql.util.HostSpec;

/**
 * Builds {@link AltQueryExecutor}s over stock executors: the ALT members are kept here, every
 * other call goes to the stock executor. Lives in this package to read the executor's stream.
 */
public final class TacQueryExecutors {
  /**
   * Stock executors opened for the part, by their stream, so that setPlannedPgStream can find
   * the session behind a stream. The executors are held weakly, so an entry goes with its executor.
   */
  private static final Map<PGStream, WeakReference<QueryExecutor>> EXECUTORS_BY_STREAM =
      Collections.synchronizedMap(new WeakHashMap<>());

  private TacQueryExecutors() {
  }

  public static AltQueryExecutor wrap(QueryExecutor delegate, Properties props) {
    EXECUTORS_BY_STREAM.put(streamOf(delegate), new WeakReference<>(delegate));
    return (AltQueryExecutor) Proxy.newProxyInstance(AltQueryExecutor.class.getClassLoader(),
        new Class<?>[]{AltQueryExecutor.class}, new Handler(delegate, props));
  }

  /**
   * The stream of a stock executor, null for other executors.
   */
  public static PGStream streamOf(QueryExecutor executor) {
    if (executor instanceof AltQueryExecutor) {
      return ((AltQueryExecutor) executor).getPGStream();
    }
    return executor instanceof QueryExecutorBase ? ((QueryExecutorBase) executor).pgStream : null;
  }

  private static final class Handler implements InvocationHandler {
    private volatile QueryExecutor delegate;
    private final Properties props;
    private volatile boolean ualtEnabled;
    private volatile boolean skipAbort;
    private volatile String lanHost = "*";
    private volatile String socketAddress;

    Handler(QueryExecutor delegate, Properties props) {
      this.delegate = delegate;
      this.props = props;
      this.socketAddress = PGStreamInfo.connectInfo(streamOf(delegate));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      switch (method.getName()) {
        case "isUaltEnabled":
          return ualtEnabled;
        case "setUaltEnabled":
          ualtEnabled = (Boolean) args[0];
          return null;
        case "setSkipAbort":
          skipAbort = (Boolean) args[0];
          return null;
        case "getLanHostSpec":
          return new HostSpec(lanHost, delegate.getHostSpec().getPort());
        case "setLanHostSpec":
          lanHost = (String) args[0];
          return null;
        case "getSocketAddress":
          return socketAddress;
        case "setSocketAddress":
          socketAddress = (String) args[0];
          return null;
        case "getPGStream":
          return streamOf(delegate);
        case "setPlannedPgStream":
          movePlannedStream((PGStream) args[0]);
          return null;
        case "getProps":
          return props;
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        case "toString":
          return "AltQueryExecutor{" + delegate + ", lanHost=" + lanHost + '}';
        default:
          try {
            return method.invoke(delegate, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
      }
    }

    /**
     * Switches to the stock executor owning the stream and closes the old session.
     */
    private void movePlannedStream(PGStream stream) {
      WeakReference<QueryExecutor> ref = EXECUTORS_BY_STREAM.get(stream);
      QueryExecutor planned = ref == null ? null : ref.get();
      if (planned == null || planned == delegate) {
        return;
      }
      QueryExecutor old = delegate;
      delegate = planned;
      old.close();
    }
  }
}
