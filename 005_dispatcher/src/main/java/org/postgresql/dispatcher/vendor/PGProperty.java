package org.postgresql.dispatcher.vendor;

import java.util.Properties;

import org.postgresql.util.GT;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * The connection properties the dispatcher reads: its own (node list, standbys, routing, retry and
 * load settings) and the stock ones it uses, under the stock names. The part's files import this
 * class in place of the stock enum, which lacks the dispatcher's constants.
 */
public final class PGProperty {
    /** Node names, primary hosts first, then the standbys of slaveAdd, comma separated. */
    public static final PGProperty NODE_LIST = new PGProperty("nodeList", null);
    /** Standby addresses, comma separated, one port each in slavePort. */
    public static final PGProperty SLAVE_ADD = new PGProperty("slaveAdd", null);
    public static final PGProperty SLAVE_PORT = new PGProperty("slavePort", null);
    /** Check at connect time that the primary is not in recovery, and take a standby that is not. */
    public static final PGProperty MASTER_CHECK = new PGProperty("masterCheck", "false");
    /** How often a statement that hit a connection error is tried again, and the wait in seconds. */
    public static final PGProperty RETRYTIMES = new PGProperty("retryTimes", "0");
    public static final PGProperty RETRYINTERVAL = new PGProperty("retryInterval", "5");
    /** Also retry writes outside a transaction after a connection error. */
    public static final PGProperty WRITE_IS_RETRY = new PGProperty("writeIsRetry", "false");
    /** Keep each connection on one standby. */
    public static final PGProperty STABLE_SLAVE = new PGProperty("stableSlave", "false");
    /** 1 round robin with the primary's share, 2 one standby per connection, 3 by node load. */
    public static final PGProperty LOADBALANCE_STRATEGY = new PGProperty("loadBalanceStrategy", "1");
    /**
     * The primary's share of the reads in percent (0 sends every read to the standbys); under
     * strategy 3 the primary's weight, the standbys sharing the rest equally.
     */
    public static final PGProperty HOSTLOADRATE = new PGProperty("hostLoadRate", "0");
    /** 1 keeps a whole transaction on the primary, 2 reads on standbys until its first write. */
    public static final PGProperty TRANSACTIONDISPATCHSTRATEGY = new PGProperty("transactionDispatchStrategy", "1");
    /** Names (';' separated) that send a read to the standby even where it would go to the primary. */
    public static final PGProperty WHITELIST = new PGProperty("whiteList", null);
    /** Names (';' separated) that send a statement to the primary. */
    public static final PGProperty BLACKLIST = new PGProperty("blackList", null);
    /** Functions (';' separated) whose call sends a statement to the primary. */
    public static final PGProperty MASTERFUNCTIONLIST = new PGProperty("masterFunctionList", null);
    /** Functions (';' separated) whose call sends a statement to every node. */
    public static final PGProperty ALL_SEND_FUNCTION_LIST = new PGProperty("allSendFunctionList", null);
    /** Temporary tables (';' separated): they live on the primary only. */
    public static final PGProperty TEMPTABLE = new PGProperty("tempTable", null);
    /** Text (such as a comment hint) that sends a statement to the primary when it holds it. */
    public static final PGProperty MASTER_KEYWORD = new PGProperty("masterKeyword", null);

    public static final PGProperty PG_HOST = new PGProperty(org.postgresql.PGProperty.PG_HOST);
    public static final PGProperty PG_PORT = new PGProperty(org.postgresql.PGProperty.PG_PORT);
    public static final PGProperty REPLICATION = new PGProperty(org.postgresql.PGProperty.REPLICATION);
    public static final PGProperty SOCKET_TIMEOUT = new PGProperty(org.postgresql.PGProperty.SOCKET_TIMEOUT);

    private final String name;
    private final String defaultValue;

    private PGProperty(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    private PGProperty(org.postgresql.PGProperty stock) {
        this(stock.getName(), stock.getDefaultValue());
    }

    public String getName() {
        return name;
    }

    public String get(Properties properties) {
        return properties.getProperty(name, defaultValue);
    }

    public void set(Properties properties, String value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.setProperty(name, value);
        }
    }

    public boolean getBoolean(Properties properties) {
        return Boolean.parseBoolean(get(properties));
    }

    public int getInt(Properties properties) throws PSQLException {
        String value = get(properties);
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            throw new PSQLException(GT.tr("{0} parameter value must be an integer but was: {1}", name, value),
                    PSQLState.INVALID_PARAMETER_VALUE, e);
        }
    }

    /** The value as an int, or 0 when it is unset or not a number. */
    public int getIntNoCheck(Properties properties) {
        try {
            return Integer.parseInt(get(properties).trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
