/*
 * A pre-connect filter that rejects a host only when DBConnectionTracker.enableFCF accepts the
 * connection properties and the tracker reports that host as DOWN. In every other case, including
 * a status the tracker does not know, the host passes.
 */
package org.postgresql.core.v3.connect.pre;

import java.util.Properties;

import org.postgresql.core.v3.connect.PreFilterCondition;
import org.postgresql.jdbc.alt.enums.FanDBNodeStatus;
import org.postgresql.jdbc.alt.fan.DBConnectionTracker;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.HostSpec;

public class FcfNodeStatusFilter implements PreConnectFilter {

  private static Log LOGGER = Logger.getLogger(FcfNodeStatusFilter.class.getName());

  @Override
  public int getPriority() {
    // With the chain's descending sort, this value places the filter ahead of any filter with a
    // lower priority.
    return 100;
  }

  @Override
  public boolean filter(HostSpec hostSpec, PreFilterCondition condition, Properties properties) {
    // When the feature is off, the tracker singleton is never consulted.
    if (!DBConnectionTracker.enableFCF(properties)) {
      return true;
    }
    FanDBNodeStatus status = DBConnectionTracker.getInstance().getDBNodeStatusByHost(hostSpec);
    LOGGER.debug(String.format("Try to obtain host status, host: [%s], status [%s].", hostSpec, status));
    // Only DOWN rejects; a null or any other status falls through to acceptance.
    if (status == FanDBNodeStatus.DOWN) {
      LOGGER.debug(String.format("Host [%s] is filtered by invalid status, status is [%s].", hostSpec, status));
      return false;
    }
    return true;
  }
}
