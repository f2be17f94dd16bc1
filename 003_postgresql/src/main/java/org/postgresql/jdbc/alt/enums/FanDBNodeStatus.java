/*
 * Maps integer node-status codes to constants and back: of() scans values() for an equal code, and
 * getValue() returns the code given to the constructor.
 */
package org.postgresql.jdbc.alt.enums;

public enum FanDBNodeStatus {

    /**
     * CN主
     */
    ACTIVE_MASTER(1),

    /**
     * CN备
     */
    ACTIVE_SECONDARY(2),

    /**
     * 单CN正常
     */
    CN_NORMAL(3),

    /**
     * 不可用
     */
    DOWN(5),

    /**
     * 未知状态
     */
    UNKNOWN(99),

    ;

    private final int value;
    FanDBNodeStatus(int value) {
        this.value = value;
    }

    public static FanDBNodeStatus of(int value){
        for(FanDBNodeStatus v: values()){
            if (value == v.value){
                return v;
            }
        }
        // An unmatched code such as 4 falls back to UNKNOWN (99), the same constant that of(99)
        // returns.
        return FanDBNodeStatus.UNKNOWN;
    }

    public int getValue() {
        return value;
    }

}
