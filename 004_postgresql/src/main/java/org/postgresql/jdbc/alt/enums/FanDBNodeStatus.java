package org.postgresql.jdbc.alt.enums;

public enum FanDBNodeStatus {
    ACTIVE_MASTER(1), // 主
    ACTIVE_SECONDARY(2), // 备
    CN_NORMAL(3), // CN正常
    DOWN(98), //主备故障
    UNKNOWN(99); // 未知

    private final int value;

    FanDBNodeStatus(int value) {
        this.value = value;
    }

    /**
     * get enum by int
     *
     * @param value value
     * @return enum
     */
    public static FanDBNodeStatus of(int value) {
        for (FanDBNodeStatus v : FanDBNodeStatus.values()) {
            if (value == v.value) {
                return v;
            }
        }
        // Any code not listed above, including negative or unused numbers, maps to UNKNOWN instead
        // of failing, so callers never receive null.
        return UNKNOWN;
    }

    public int getValue() {
        return value;
    }
}
