/*
 * Maps integer event codes to constants and back through of() and getValue(). The codes are not
 * contiguous (1, 2, 4, 5, 6, 10, 16, 17, 18, 32, 64), so of() does a linear scan over values().
 */
package org.postgresql.jdbc.alt.enums;

public enum FanEventType {

    /**
     * 退出
     */
    EXIT(999),

    /**
     *  DN 启动
     */
    NODE_UP(1),

    /**
     *  DN 故障
     */
    NODE_DOWN(2),

    /**
     *  DN 可用
     */
    FAN_UP(4),

    /**
     *  主CN 故障
     */
    FAN_CN_DOWN(5),

    /**
     *  备CN 可用
     */
    FAN_CN_UP(6),

    /**
     *  暂不重启
     */
    NOT_RESTARTING(10),

    /**
     *  关闭所有服务器并且不重启
     */
    TAC_SHUT_DOWN_ALL(16),

    /**
     *  关闭本结点
     */
    TAC_SHUT_DOWN_NODE(17),

    /**
     *  关闭备CN
     */
    TAC_SHUT_DOWN_DN(18),

    /**
     *  执行主备切换，切换备CN为主CN
     */
    TAC_SWITCHER_OVER(32),

    /**
     *  该类型为客户端自定义报文
     */
    TAC_TIMEOUT(64),

    ;

    public static FanEventType of(int value) {
        for(FanEventType v: values()){
            if (value == v.value){
                return v;
            }
        }
        // There is no UNKNOWN constant, so any unmatched code, such as 3, yields EXIT, the same
        // result as of(999).
        return EXIT;
    }

    private final int value;

    FanEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
