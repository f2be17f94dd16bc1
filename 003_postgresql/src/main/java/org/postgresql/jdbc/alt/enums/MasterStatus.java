/*
 * Maps integer codes 0 and 1 to the two master states; of() scans values() and returns UNKNOWN
 * (999) for any other code, such as of(2).
 */
package org.postgresql.jdbc.alt.enums;

public enum MasterStatus {

    /**
     * 未知
     */
    UNKNOWN(999),

    /**
     *  GaussDBMaster宕机且切换
     */
    MASTER_DN_INVALID(0),

    /**
     *  GaussDBMaster正常或切换
     */
    MASTER_DN_NOT_INVALID(1),

    ;

    private final int value;

    MasterStatus(int value) {
        this.value = value;
    }

    public static MasterStatus of(int value){
        for(MasterStatus v: values()){
            if (value == v.value){
                return v;
            }
        }
        return MasterStatus.UNKNOWN;
    }

}
