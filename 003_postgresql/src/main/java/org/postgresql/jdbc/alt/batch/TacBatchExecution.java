/*
 * Runs one Function over every element of a list in parallel on the shared ALTThreadPool. The list
 * is cut into chunks of at most ten, and each chunk becomes a TacBatchTask submitted to the pool.
 * A CountDownLatch sized to the chunk count lets execute wait for all of them. Results are
 * gathered in chunk order, then element order, so they line up with the input list whenever no
 * chunk failed.
 */
package org.postgresql.jdbc.alt.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.postgresql.jdbc.alt.cluster.ALTThreadPool;
import org.postgresql.jdbc.alt.exception.ALTException;

/**
 * 批量任务算子
 *
 * @param <E>           集合参数类型
 * @param <T>           结果类型
 */
public class TacBatchExecution<E, T> {
    private static final int DEFAULT_SINGLE_NUM = 10;

    /**
     * Chunks are subList views of this list, so it must not change structurally while a batch
     * runs.
     */
    private final List<E> pgConnections;
    // 单线程处理数量
    private final int singleNum;
    private final Function<E, T> function;

    public TacBatchExecution(List<E> pgConnections, Function<E, T> function) {
        this(pgConnections, DEFAULT_SINGLE_NUM, function);
    }

    private TacBatchExecution(List<E> pgConnections, int singleNum,
                              Function<E, T> function) {
        this.pgConnections = pgConnections;
        this.singleNum = singleNum;
        this.function = function;
    }

    /**
     * 同步函数（带超时）
     *
     * @param timeout 超时时间
     * @return List of results
     * @throws ALTException alt exception
     */
    public List<T> execute(long timeout) throws ALTException {
        // Example: 25 elements give chunks [0,10), [10,20) and [20,25) and a latch of 3. An empty
        // list gives no chunks and a latch of zero, which await passes at once, returning an empty
        // result.
        List<List<E>> pgArrayList = split(pgConnections, singleNum);
        CountDownLatch latch = new CountDownLatch(pgArrayList.size());
        List<TacBatchTask<E, T>> tasks = new ArrayList<>(pgArrayList.size());
        for (List<E> connections : pgArrayList) {
            TacBatchTask<E, T> tacBatchTask = new TacBatchTask<>(connections, function, latch);
            tasks.add(tacBatchTask);
            executeTask(tacBatchTask);
        }

        try {
            // A task whose function throws still counts down; such a batch ends in an exception
            // below rather than returning partial results.
            boolean isCountDownBeforeTimeout = latch.await(timeout, TimeUnit.MILLISECONDS);
            // The timeout is in milliseconds. On expiry the submitted tasks keep running on the
            // pool; only their results are dropped.
            if (!isCountDownBeforeTimeout) {
                throw new ALTException(
                    "timeout when execute task, the size of task is :" + pgConnections.size());
            }
        } catch (InterruptedException e) {
            throw new ALTException(
                "interrupt when execute task, the size of task is :" + pgConnections.size(), e.getCause());
        }

        List<T> results = new ArrayList<>();
        // Reading failure and results here sees each task's writes, because every countDown
        // happens-before await returns. The first failed chunk in list order decides the
        // exception.
        for (TacBatchTask<E, T> task : tasks) {
            if (task.getFailure() != null) {
                throw new ALTException("fail when execute task: " + task.getFailure(), task.getFailure());
            }
            results.addAll(task.getResults());
        }

        return results;
    }

   /**
    * 拆分集合
    *
    * @param elements list of element
    * @param num      拆分元素数量
    * @return List of list and element
    */
    private List<List<E>> split(List<E> elements, int num) {
        // The capacity size / num + 1 covers a last partial chunk. num is always
        // DEFAULT_SINGLE_NUM here, since the only public constructor passes it.
        List<List<E>> results = new ArrayList<>(elements.size() / num + 1);
        int size = elements.size();
        for (int index = 0; index < size; index += num) {
            results.add(elements.subList(index, Math.min(index + num, elements.size())));
        }

        return results;
    }

    private void executeTask(Runnable runnable) {
        ALTThreadPool altThreadPool = ALTThreadPool.getInstance();
        altThreadPool.executeTask(runnable);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TacBatchExecution<?, ?> that = (TacBatchExecution<?, ?>) o;
        return singleNum == that.singleNum && Objects.equals(pgConnections, that.pgConnections)
            && Objects.equals(function, that.function);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pgConnections, singleNum, function);
    }

    @Override
    public String toString() {
        return "TacBatchExecution{" + "pgConnections=" + pgConnections + ", singleNum=" + singleNum + ", function="
            + function + '}';
    }
}
