/*
 * Runs a statically built list of pre-connect filters against a host and reports whether every
 * filter accepts it. The list is filled and ordered once when the class loads, and filter can be
 * called from any thread without further setup.
 */
package org.postgresql.core.v3.connect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.postgresql.core.v3.connect.pre.FcfNodeStatusFilter;
import org.postgresql.core.v3.connect.pre.PreConnectFilter;
import org.postgresql.util.HostSpec;

public class PreConnectFilterChain {
  private static final List<PreConnectFilter> filterList = new ArrayList<>();

  static {
    filterList.add(new FcfNodeStatusFilter());
    // Orders by descending priority, so a filter returning 100 runs before one returning 10;
    // List.sort is stable, so equal priorities keep their registration order.
    filterList.sort(new Comparator<PreConnectFilter>() {
      @Override
      public int compare(PreConnectFilter o1, PreConnectFilter o2) {
        if (o1.getPriority() == o2.getPriority()) {
          return 0;
        }
        return o1.getPriority() < o2.getPriority() ? 1 : -1;
      }
    });
  }

  public static boolean filter(HostSpec hostSpec, PreFilterCondition condition, Properties properties) {
    // Stops at the first rejection; with an empty list every host is accepted.
    for (PreConnectFilter pre : filterList) {
      boolean result = pre.filter(hostSpec, condition, properties);
      if (!result) {
        return false;
      }
    }
    return true;
  }
}
