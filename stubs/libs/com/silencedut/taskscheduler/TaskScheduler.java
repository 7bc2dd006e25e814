// Stand-in for TaskScheduler (com.silencedut.taskscheduler.TaskScheduler): runs Tasks on a thread pool, results posted to the main looper.
package com.silencedut.taskscheduler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskScheduler {
    private static final ThreadFactory DAEMON = runnable -> {
        Thread thread = new Thread(runnable, "TaskScheduler");
        thread.setDaemon(true);
        return thread;
    };
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(DAEMON);
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(DAEMON);

    public static <R> void execute(Task<R> task) {
        run(task, 0);
    }

    /** 超过timeOutMillis(真实时间)还未完成则中断它并回调onCancel, 之后不再回调onSuccess/onFail */
    public static <R> void executeTimeOutTask(long timeOutMillis, Task<R> task) {
        run(task, timeOutMillis);
    }

    private static <R> void run(Task<R> task, long timeOutMillis) {
        Handler main = new Handler(Looper.getMainLooper());
        AtomicBoolean finished = new AtomicBoolean();
        Future<?> future = EXECUTOR.submit(() -> {
            try {
                R result = task.doInBackground();
                if (finished.compareAndSet(false, true)) main.post(() -> task.onSuccess(result));
            } catch (Throwable e) {
                if (finished.compareAndSet(false, true)) main.post(() -> task.onFail(e));
            }
        });
        if (timeOutMillis > 0) {
            TIMER.schedule(() -> {
                if (finished.compareAndSet(false, true)) {
                    future.cancel(true);
                    main.post(task::onCancel);
                }
            }, timeOutMillis, TimeUnit.MILLISECONDS);
        }
    }
}
