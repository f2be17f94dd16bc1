/*
 * Plain two-state flag; neither constant stores a code or other data.
 */
package org.postgresql.jdbc.alt.enums;

public enum TaskMasterDnType {

    DN_MASTER_CLOSED,
    DN_MASTER_NOT_CLOSED,
}
