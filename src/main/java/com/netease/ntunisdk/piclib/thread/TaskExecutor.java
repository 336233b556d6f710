/*
 * Runs Task objects on one of three lazily built fixed-size pools and maps each submitted task to
 * its pool until Task.onDone removes the entry. execute rejects a task still in the map, picks a
 * pool by type and submits the task. cancel cancels every mapped task, shuts all pools down and
 * empties both queues. A pool found shut down is rebuilt on its next lookup, reusing the same
 * static queue objects.
 */
package com.netease.ntunisdk.piclib.thread;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <pre>
 * 线程执行器
 * </pre>
 */
public class TaskExecutor {

    private static final String TAG = "TaskExecutor";

    /**
     * Core and maximum sizes are equal in every pool, so these are fixed worker counts.
     */
    private static final int STANDARD_THREAD_COUNT = 4;
    private static final int PRIORITY_THREAD_COUNT = 4;
    private static final int LESS_PRIORITY_THREAD_COUNT = 2;

    /**
     * Keyed by the task object; a concurrent map lets cancel iterate while Task.onDone removes
     * entries.
     */
    public static final Map<Task<?>, ExecutorService> TASK_POOL_MAP = new ConcurrentHashMap<>();

    private static ExecutorService standardThreadPoolExecutor;
    private static ExecutorService priorityThreadPoolExecutor;
    private static ExecutorService lessPriorityThreadPoolExecutor;

    /**
     * PriorityBlockingQueue uses natural ordering, so a Runnable that reaches one of these queues
     * must be Comparable or the offer throws ClassCastException; a submit reaches the queue only
     * once every core worker is busy.
     */
    private static final PriorityBlockingQueue<Runnable> priorityBlockingQueue = new PriorityBlockingQueue<>();

    private static final PriorityBlockingQueue<Runnable> lessPriorityBlockingQueue = new PriorityBlockingQueue<>();

    public enum ExecType {
        STANDARD,
        PRIORITY,
        LESS_PRIORITY,
    }

    /**
     * Any type other than STANDARD and PRIORITY, null included, goes to the less-priority pool.
     */
    public static ExecutorService getExecutorPool(ExecType type) {
        if (type == ExecType.STANDARD) {
            return getStandardThreadPoolExecutor();
        } else if (type == ExecType.PRIORITY) {
            return getPriorityThreadPoolExecutor();
        } else {
            return getLessPriorityThreadPoolExecutor();
        }
    }

    /**
     * 获取标准线程池对象
     *
     * @return 标准线程池对象
     */
    public static ExecutorService getStandardThreadPoolExecutor() {
        // Checked again under the class lock, so two callers that both find no live pool build
        // only one; a shut-down pool is replaced.
        if (standardThreadPoolExecutor == null || standardThreadPoolExecutor.isShutdown()) {
            synchronized (TaskExecutor.class) {
                if (standardThreadPoolExecutor == null || standardThreadPoolExecutor.isShutdown()) {
                    standardThreadPoolExecutor = Executors.newFixedThreadPool(STANDARD_THREAD_COUNT);
                }
            }
        }
        return standardThreadPoolExecutor;
    }

    /**
     * 获取高优先级线程池对象
     * 通过传入 {@link Comparable} 来确定线程执行的优先级
     *
     * @return 高优先级线程池对象
     */
    public static ExecutorService getPriorityThreadPoolExecutor() {
        if (priorityThreadPoolExecutor == null || priorityThreadPoolExecutor.isShutdown()) {
            synchronized (TaskExecutor.class) {
                if (priorityThreadPoolExecutor == null || priorityThreadPoolExecutor.isShutdown()) {
                    // With core and maximum both four, the 30 ms keep-alive retires no thread
                    // unless core timeout is turned on.
                    priorityThreadPoolExecutor = new ThreadPoolExecutor(
                            PRIORITY_THREAD_COUNT,
                            PRIORITY_THREAD_COUNT,
                            30,
                            TimeUnit.MILLISECONDS,
                            priorityBlockingQueue
                    );
                }
            }
        }
        return priorityThreadPoolExecutor;
    }

    /**
     * 获取低优先级线程池对象
     * 通过传入 {@link Comparable} 来确定线程执行的优先级
     *
     * @return 低优先级线程池对象
     */
    public static ExecutorService getLessPriorityThreadPoolExecutor() {
        if (lessPriorityThreadPoolExecutor == null || lessPriorityThreadPoolExecutor.isShutdown()) {
            synchronized (TaskExecutor.class) {
                if (lessPriorityThreadPoolExecutor == null || lessPriorityThreadPoolExecutor.isShutdown()) {
                    lessPriorityThreadPoolExecutor = new ThreadPoolExecutor(
                            LESS_PRIORITY_THREAD_COUNT,
                            LESS_PRIORITY_THREAD_COUNT,
                            30,
                            TimeUnit.MILLISECONDS,
                            lessPriorityBlockingQueue
                    );
                }
            }
        }
        return lessPriorityThreadPoolExecutor;
    }

    /**
     * 移除队列任务
     */
    public synchronized static void removePriorityBlockingQueue(Runnable runnable) {
        // Only the priority pool's queue is touched; a task already taken by a worker, or one
        // waiting in the less-priority queue, stays.
        priorityBlockingQueue.remove(runnable);
    }

    /**
     * 开始执行任务
     */
    public static <T> void execute(ExecType type, Task<T> task) {
        // A task still in the map is logged and rejected; once onDone has removed it, a resubmit
        // is accepted, but Task.run returns at once because its state is no longer NEW.
        if (TASK_POOL_MAP.get(task) != null) {
            Log.e(TAG, "Task can only be executed once.");
            return;
        }
        ExecutorService executorService = getExecutorPool(type);
        // Registered before submission, so the entry exists by the time the task can finish and
        // remove it.
        TASK_POOL_MAP.put(task, executorService);
        executorService.execute(task);
    }

    /**
     * 取消所有任务
     */
    public static void cancel() {
        for (Task task : TASK_POOL_MAP.keySet()) {
            task.cancel();
        }
        if (standardThreadPoolExecutor != null) {
            standardThreadPoolExecutor.shutdownNow();
        }
        if (priorityThreadPoolExecutor != null) {
            priorityThreadPoolExecutor.shutdownNow();
        }
        if (lessPriorityThreadPoolExecutor != null) {
            lessPriorityThreadPoolExecutor.shutdownNow();
        }
        priorityBlockingQueue.clear();
        lessPriorityBlockingQueue.clear();
    }

}
