/*
 * Runs a unit of background work at most once and posts its outcome to the executor from
 * UiThreadExecutor. An atomic state moves from NEW to RUNNING in run, then to COMPLETING or
 * EXCEPTIONAL when the work ends, while cancel can move it from NEW or RUNNING to CANCELLED. Each
 * move is a compare-and-set, so only the first move that settles the task posts a callback. At
 * most one of onSuccess, onFailure or onCancel is posted, each followed by onDone, which drops the
 * task from TaskExecutor's map.
 */
package com.netease.ntunisdk.piclib.thread;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Task<T> implements Runnable {

    private static final String TAG = "Task";

    /**
     * The numeric order is relied on: isDone and cancel treat anything above RUNNING as settled,
     * and a cancelled task whose worker is then interrupted moves from 4 to 5, yet isCanceled
     * still returns true since 5 >= 4.
     */
    private final int NEW = 0;
    private final int RUNNING = 1;
    private final int EXCEPTIONAL = 2;
    private final int COMPLETING = 3;
    private final int CANCELLED = 4;
    private final int INTERRUPTED = 5;

    /**
     * 任务状态
     */
    private final AtomicInteger state = new AtomicInteger(NEW);
    /**
     * 任务执行线程
     */
    private volatile Thread runner;

    @Override
    public void run() {
        if (!state.compareAndSet(NEW, RUNNING)) {
            return;
        }
        // Stored so cancel can interrupt this thread; a cancel that lands before this assignment
        // skips the interrupt, and the compare-and-set after the work still drops the result.
        runner = Thread.currentThread();
        try {
            //noinspection ConstantConditions
            T result = doInBackground();
            // Fails when cancel has already won, so the result is dropped because onCancel is
            // already posted.
            if (!state.compareAndSet(RUNNING, COMPLETING)) {
                return;
            }
            UiThreadExecutor.getUiThreadExecutor().execute(() -> {
                onSuccess(result);
                onDone();
            });
        } catch (InterruptedException e) {
            Log.e(TAG, "run e: " + e.getMessage());
            // An interrupt that follows cancel is recorded. Any other fails the task.
            if (!state.compareAndSet(CANCELLED, INTERRUPTED) && state.compareAndSet(RUNNING, EXCEPTIONAL)) {
                UiThreadExecutor.getUiThreadExecutor().execute(() -> {
                    onFailure(e);
                    onDone();
                });
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "run throwable: " + throwable.getMessage());
            if (!state.compareAndSet(RUNNING, EXCEPTIONAL)) {
                return;
            }
            UiThreadExecutor.getUiThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    onFailure(throwable);
                    onDone();
                }
            });
        }
    }

    public void cancel() {
        synchronized (state) {
            // Past RUNNING the outcome is settled, so a repeated or late cancel posts nothing. The
            // compare-and-set loses to a run that settles it in the meantime.
            int current = state.get();
            if (current > RUNNING || !state.compareAndSet(current, CANCELLED)) {
                return;
            }
        }
        if (runner != null) {
            runner.interrupt();
        }
        UiThreadExecutor.getUiThreadExecutor().execute(() -> {
            onCancel();
            onDone();
        });
    }

    public boolean isRunning() {
        return state.get() == RUNNING;
    }

    public boolean isCanceled() {
        return state.get() >= CANCELLED;
    }

    /**
     * True as soon as COMPLETING is set, which is before onSuccess runs on the posted executor.
     */
    public boolean isDone() {
        return state.get() > RUNNING;
    }

    /**
     * Removing the map entry stops TaskExecutor.cancel from reaching this task; an override that
     * skips super leaves the entry in place.
     */
    protected void onDone() {
        TaskExecutor.TASK_POOL_MAP.remove(this);
    }

    public abstract T doInBackground() throws Throwable;

    public abstract void onSuccess(T result);

    public abstract void onFailure(Throwable throwable);

    public abstract void onCancel();

}
