/*
 * Maps integer cluster-role codes to constants; of() scans values() linearly and returns UNKNOWN
 * (999) for any unmatched code.
 */
package org.postgresql.jdbc.alt.enums;

public enum ClusterRole {

    /**
     * 未知
     */
    UNKNOWN(999),

    /**
     *  备集群
     */
    NOT_REDUNDANCY_BACKUP(0),

    /**
     *  主集群
     */
    REDUNDANCY_BACKUP(1),

    ;

    private final int value;

    ClusterRole(int value) {
        this.value = value;
    }

    public static ClusterRole of(int value){
        for(ClusterRole v: values()){
            if (value == v.value){
                return v;
            }
        }
        // For example, of(2) matches no constant and lands here.
        return ClusterRole.UNKNOWN;
    }

}
