package org.postgresql.dispatcher.vendor;

import java.sql.Connection;
import java.sql.SQLException;

import org.postgresql.jdbc.DynamicOid;

/**
 * The stock BaseConnection with the members the dispatcher adds: the primary/standby role of a
 * node connection and the few server facts the part hands on from the primary. DispatchConnection
 * and every node connection (vendor PgConnection) implement it.
 */
public interface BaseConnection extends org.postgresql.core.BaseConnection {

    /** The PIN of a USB key login, from the usbKeyPin property; null without one. */
    String getUsbkeypin();

    /** The primary this connection belongs to (a node connection's own primary, or itself). */
    Connection getMasterConnection() throws SQLException;

    void setMasterConnection(Connection conn);

    /** True for a standby's connection. */
    boolean isSlave();

    void setIsSlave(boolean isSlave);

    /** True when an empty result from a standby is to be asked again of the primary. */
    boolean isZeroResend();

    /** The compatibility level the server reports (parameter compatible_level); null when none. */
    String getCompatibleLevel();

    /** Whether the server has a ROWID pseudo column. */
    boolean isDatabaseSupportRowid();

    DynamicOid getDynamicOid();
}
