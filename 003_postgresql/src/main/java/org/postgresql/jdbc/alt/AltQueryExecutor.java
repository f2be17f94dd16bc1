package org.postgresql.jdbc.alt;

import java.util.Properties;

import org.postgresql.core.PGStream;
import org.postgresql.core.QueryExecutor;
import org.postgresql.util.HostSpec;

/**
 * A query executor of the ALT part: what the trackers call on a QueryExecutor beyond the stock
 * interface.
 */
public interface AltQueryExecutor extends QueryExecutor {
    boolean isUaltEnabled();

    void setUaltEnabled(boolean ualtEnabled);

    /**
     * While set, an I/O failure does not abort the connection (the TAC run handles it).
     */
    void setSkipAbort(boolean skipAbort);

    /**
     * The node's address inside the cluster, as the GNS lists it; host "*" when unknown.
     */
    HostSpec getLanHostSpec();

    /**
     * Sets the LAN host; the port stays that of the connected host.
     */
    void setLanHostSpec(String lanHost);

    String getSocketAddress();

    void setSocketAddress(String socketAddress);

    PGStream getPGStream();

    /**
     * Moves this executor to the session behind the given stream (that of a freshly opened
     * executor): later queries run there.
     */
    void setPlannedPgStream(PGStream pgStream);

    /**
     * The live connection properties.
     */
    Properties getProps();
}
