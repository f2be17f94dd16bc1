package org.postgresql.jdbc.alt;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.postgresql.core.TacQueryExecutors;
import org.postgresql.core.TransactionState;
import org.postgresql.jdbc.PgConnection;
import org.postgresql.jdbc.alt.enums.FanEventType;
import org.postgresql.jdbc.alt.exception.ALTException;
import org.postgresql.jdbc.alt.fan.DBConnectionTracker;
import org.postgresql.jdbc.alt.fan.FanCallbackFunc;
import org.postgresql.jdbc.alt.reset.GucParam;
import org.postgresql.jdbc.alt.tac.TacLock;
import org.postgresql.jdbc.alt.tac.TracStateObserver;
import org.postgresql.jdbc.alt.util.LoggerUtil;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.HostSpec;

/**
 * The connection of the ALT part: a stock PgConnection whose queries go through an
 * {@link AltQueryExecutor}, so a TAC run can pause it and move it to a new session.
 */
public class AltPgConnection extends PgConnection implements AltConnection {
    private static final Log LOGGER = Logger.getLogger(AltPgConnection.class.getName());

    /**
     * The part's own threads (ALTThreadFactory names them so) run the TAC steps on a paused
     * connection; only the caller's threads wait.
     */
    private static final String ALT_THREAD_PREFIX = "ALT-thread-";

    private final AltQueryExecutor executor;

    private final Properties props;

    private final TacLock tacLock = new TacLock();

    private final List<TracStateObserver> observers = new CopyOnWriteArrayList<>();

    private volatile FanCallbackFunc fanCallbackFunc;

    private volatile String socketAddress;

    private volatile boolean tacInValid;

    public AltPgConnection(HostSpec[] hostSpecs, Properties props, String url) throws SQLException {
        super(hostSpecs, props, url);
        this.props = props;
        this.executor = TacQueryExecutors.wrap(super.getQueryExecutor(), props);
        this.socketAddress = executor.getSocketAddress();
        try {
            Field field = PgConnection.class.getDeclaredField("queryExecutor");
            field.setAccessible(true);
            field.set(this, Proxy.newProxyInstance(AltQueryExecutor.class.getClassLoader(),
                    new Class<?>[]{AltQueryExecutor.class}, new Suspending()));
        } catch (ReflectiveOperationException e) {
            executor.close();
            throw new IllegalStateException("The stock connection has no queryExecutor field", e);
        }
    }

    /**
     * Sends the statements of the connection to the executor: the caller's threads wait while the
     * connection is paused, and the observers hear the transaction state after each execute.
     */
    private final class Suspending implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            boolean execute = "execute".equals(name);
            if ((execute || "fastpathCall".equals(name) || "startCopy".equals(name)) && tacLock.hasLock()
                    && !Thread.currentThread().getName().startsWith(ALT_THREAD_PREFIX)) {
                tacLock.waitOnLock();
            }
            try {
                return method.invoke(executor, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } finally {
                if (execute) {
                    notifyObservers();
                }
            }
        }
    }

    private void notifyObservers() {
        TransactionState state = executor.getTransactionState();
        char type = state == TransactionState.IDLE ? 'I' : state == TransactionState.OPEN ? 'T' : 'E';
        for (TracStateObserver observer : observers) {
            observer.notifyTransactionState(type);
        }
    }

    /**
     * Sets the callback that hears the FAN events which close this connection.
     */
    public void setFanCallbackFunc(FanCallbackFunc fanCallbackFunc) {
        this.fanCallbackFunc = fanCallbackFunc;
    }

    @Override
    public AltQueryExecutor tacGetQueryExecutor() {
        return executor;
    }

    @Override
    public void triggerFanCallback(FanEventType eventType) {
        FanCallbackFunc callback = fanCallbackFunc;
        if (callback == null) {
            return;
        }
        try {
            callback.call(this, eventType);
        } catch (ALTException | RuntimeException e) {
            LoggerUtil.warn(LOGGER, "The FAN callback failed: " + e.getMessage());
        }
    }

    @Override
    public void lock() {
        tacLock.lock();
    }

    /**
     * Ends the pause: the waiting calls go on and the observers of the TAC run are dropped.
     */
    @Override
    public void unlock() {
        observers.clear();
        try {
            tacLock.unlock();
        } catch (ALTException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public boolean hasLock() {
        return tacLock.hasLock();
    }

    @Override
    public void addTracStateObserver(TracStateObserver observer) {
        observers.add(observer);
        if (executor.getTransactionState() == TransactionState.IDLE) {
            observer.notifyTransactionState('I');
        }
    }

    @Override
    public String getSocketAddress() {
        return socketAddress;
    }

    @Override
    public void setSocketAddress(String socketAddress) {
        this.socketAddress = socketAddress;
    }

    @Override
    public void setGUCParamsInConnection(List<GucParam> gucParams) {
        if (gucParams == null || gucParams.isEmpty()) {
            return;
        }
        try {
            execSQLUpdate(GucParam.buildGucParams(gucParams));
        } catch (SQLException e) {
            LoggerUtil.warn(LOGGER, "Can't restore the session settings on " + socketAddress + ": " + e.getMessage());
        }
    }

    @Override
    public void setTacInValid(boolean tacInValid) {
        this.tacInValid = tacInValid;
    }

    /**
     * True once a TAC reconnect failed: the connection stays on its old session.
     */
    public boolean isTacInValid() {
        return tacInValid;
    }

    /**
     * Also drops the connection from the node it is tracked on.
     */
    @Override
    public void close() throws SQLException {
        DBConnectionTracker.getInstance().releaseFanDbConnection(executor, props);
        super.close();
    }
}
