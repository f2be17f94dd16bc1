/*
 * Two-state flag; the constants carry no code or other data.
 */
package org.postgresql.jdbc.alt.enums;

public enum TaskCnType {

    CN_CLOSED,
    CN_NOT_CLOSED,
}
