/*
 * Contract for a check run on a host before connecting: a priority that sets its place in the
 * chain and an accept-or-reject decision.
 */
package org.postgresql.core.v3.connect.pre;

import java.util.Properties;

import org.postgresql.core.v3.connect.PreFilterCondition;
import org.postgresql.util.HostSpec;

public interface PreConnectFilter {
  int getPriority();

  boolean filter(HostSpec hostSpec, PreFilterCondition condition, Properties properties);
}
