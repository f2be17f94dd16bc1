/*
 * Lists host states: two connection outcomes and four role labels.
 */
package org.postgresql.hostchooser;

public enum HostStatus {
  ConnectFail,
  ConnectOK,
  Primary,
  Master,
  Secondary,
  MainStandby
}
