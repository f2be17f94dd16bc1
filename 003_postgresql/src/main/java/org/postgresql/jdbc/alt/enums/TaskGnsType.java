/*
 * Two-state flag whose constants hold no code or extra data.
 */
package org.postgresql.jdbc.alt.enums;

public enum TaskGnsType {

    GNS_CLOSED,
    GNS_NOT_CLOSED,

}
