package org.postgresql.jdbc.alt;

import java.util.Properties;

import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * The connection properties of the ALT part (the stock PGProperty lacks them), read and written
 * the way PGProperty does.
 */
public enum AltProperty {
    /**
     * C: fast connection failover only; P and U: also transparent application continuity.
     */
    ALT_LEVEL("altLevel", ""),
    ENABLE_ALT("enableAlt", "false"),
    ALT_CLUSTER_ID("altClusterId", null),
    /**
     * GNS addresses as host:port, comma separated.
     */
    GNS("gns", null),
    PRIMARY_DOMAINS("primaryDomains", "0"),
    PRIORITY_DOMAINS("priorityDomains", "0"),
    /**
     * The host:port entries of the URL, comma separated.
     */
    PG_PORT_URL("pgPortUrl", null);

    private final String name;
    private final String defaultValue;

    AltProperty(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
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
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            throw new PSQLException("Property " + name + " must be an integer, got " + value,
                    PSQLState.INVALID_PARAMETER_VALUE, nfe);
        }
    }
}
