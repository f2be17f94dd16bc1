/*
 * Maps integer cluster-type codes to constants; of() scans values() linearly and returns UNKNOWN
 * (999) for any unmatched code.
 */
package org.postgresql.jdbc.alt.enums;

public enum ClusterType {

    /**
     * 未知
     */
    UNKNOWN(999),

    /**
     *  集中式
     */
    CENTRALIZED(0),

    /**
     *  分布式
     */
    DISTRIBUTED(1),

    ;

    private final int value;

    ClusterType(int value) {
        this.value = value;
    }

    public static ClusterType of(int value){
        for(ClusterType v: values()){
            if (value == v.value){
                return v;
            }
        }
        // For example, of(5) matches no constant and lands here.
        return ClusterType.UNKNOWN;
    }

}
