// Stand-in for TaskScheduler (com.silencedut.taskscheduler.Task): work for a background thread, its outcome handed to the main thread.
package com.silencedut.taskscheduler;

public abstract class Task<R> {
    /** 在后台线程执行; 同一个Task可以多次执行 */
    public abstract R doInBackground() throws InterruptedException;

    /** 主线程 */
    public abstract void onSuccess(R result);

    /** 主线程, doInBackground抛出异常时 */
    public void onFail(Throwable e) {
        e.printStackTrace();
    }

    /** 主线程, 超时任务到时还未完成时 */
    public void onCancel() {
    }
}
