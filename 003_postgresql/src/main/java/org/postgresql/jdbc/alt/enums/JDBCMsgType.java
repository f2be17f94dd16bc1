/*
 * Maps integer message-type codes (186 to 189, and 192) to constants; of() scans values() linearly
 * and getValue() returns the code.
 */
package org.postgresql.jdbc.alt.enums;

public enum JDBCMsgType {

    UNKNOWN(999),   // unknown

    /**
     * 客户端发送心跳时，发起本请求
     */
    HEARTBEAT(186),

    /**
     * 连接请求
     */
    CONN_REQUEST(187),

    /**
     * PG认证，发送加密密码请求
     */
    ENCRYPT_PASSWORD(188),

    /**
     * 客户端发送取消连接信息，服务端机接收到用户命令后，无需回复确认
     */
    COMMAND_CONFIRM(189),

    /**
     * TAC回复包
     */
    TAC_ACK(192),

    ;

    public static JDBCMsgType of(int value) {
        for(JDBCMsgType v: values()){
            if (value == v.value){
                return v;
            }
        }
        // An unmatched code such as 190 returns UNKNOWN, whose own code is 999.
        return UNKNOWN;
    }

    private final int value;

    JDBCMsgType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
