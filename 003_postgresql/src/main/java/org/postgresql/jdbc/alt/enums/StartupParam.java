/*
 * Pairs each startup parameter with its string key, which getKey() returns. There is no reverse
 * lookup, so finding a constant by its key means scanning values() and comparing getKey().
 */
package org.postgresql.jdbc.alt.enums;

public enum StartupParam {

    /**
     * 用户名称
     */
    SP_USER("spUser"),

    /**
     *  连接集群的主机IP(生产环境非127地址)
     */
    SP_HOST("spHost"),

    /**
     *  本CN节点名称
     */
    SP_NODE_NAME("spNodeName"),

    /**
     *  业务配置文件名称，配置文件中集群部署类型等信息
     */
    NODE_ID("nodeId"),

    /**
     *  连接FanDB的发起方类型，0：Agent,1:PG
     */
    SP_REMOTE_TYPE("spRemoteType"),

    /**
     *  FanDB是否是自举方
     */
    SP_IS_POST_MASTER("spIsPostMaster")

    ;

    private final String key;

    StartupParam(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

}
