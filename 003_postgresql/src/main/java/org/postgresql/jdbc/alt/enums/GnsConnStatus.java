package org.postgresql.jdbc.alt.enums;

/**
 * Connection states; declaration order gives the ordinal values, so reordering changes
 * ordinal-based comparisons.
 */
public enum GnsConnStatus {

    // 初始化
    INIT,
    // 连接
    CONNECTED,
    // 超时
    TIME_OUT,
    // 关闭
    CLOSED,
    ;

}
