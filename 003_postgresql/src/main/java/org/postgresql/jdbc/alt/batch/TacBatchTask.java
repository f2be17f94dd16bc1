/*
 * Applies the function to each element of one chunk, in order, on a pool thread, collecting
 * results and keeping any runtime exception thrown. It always counts down the shared latch when
 * done, so the waiting TacBatchExecution is released.
 */
package org.postgresql.jdbc.alt.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

/**
 * 单线程批量执行任务
 *
 * @param <E>    集合参数类型
 * @param <T>    结果类型
 */
public class TacBatchTask<E, T> implements Runnable {
    private final List<E> elements;
    private final Function<E, T> function;
    private final List<T> results;
    private final CountDownLatch countDownLatch;
    /**
     * Not volatile. It is read only after the latch has released, which makes the write from the
     * pool thread visible.
     */
    private RuntimeException failure;

    /**
     * 构造器
     *
     * @param elements       集合参数
     * @param function       入参函数
     * @param countDownLatch 任务完成计数器
     */
    public TacBatchTask(List<E> elements, Function<E, T> function, CountDownLatch countDownLatch) {
        this.elements = elements;
        this.function = function;
        this.results = new ArrayList<>();
        this.countDownLatch = countDownLatch;
    }

    @Override
    public void run() {
        // An exception stops the chunk at that element, leaving results with the outputs of the
        // earlier elements only.
        try {
            for (E element : elements) {
                T result = function.apply(element);
                this.results.add(result);
            }
        } catch (RuntimeException e) {
            failure = e;
        } finally {
            // In finally so the latch drops even when an Error escapes the catch; otherwise
            // execute would block until its timeout.
            countDownLatch.countDown();
        }
    }

    /**
     * The exception the function threw, or null; read by the caller after the latch releases.
     *
     * @return the failure or null
     */
    public RuntimeException getFailure() {
        return failure;
    }

    /**
     * 内部类结果返回函数
     *
     * @return List of results
     */
    public List<T> getResults() {
        return results;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TacBatchTask<?, ?> that = (TacBatchTask<?, ?>) o;
        return Objects.equals(elements, that.elements) && Objects.equals(function, that.function)
            && Objects.equals(results, that.results) && Objects.equals(countDownLatch, that.countDownLatch);
    }

    @Override
    public int hashCode() {
        return Objects.hash(elements, function, results, countDownLatch);
    }

    @Override
    public String toString() {
        return "TacBatchTask{" + "elements=" + elements + ", function=" + function + ", results=" + results
            + ", countDownLatch=" + countDownLatch + '}';
    }
}
