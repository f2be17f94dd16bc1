package org.postgresql.jdbc.alt.batch;

/**
 * 函数式接口
 *
 * @param <E> 函数参数类型
 * @param <T> 函数返回值类型
 */
public interface Function<E, T> {
    /**
     * 内部apply方法
     *
     * @param element element
     * @return T
     */
    T apply(E element);
}
