// Stand-in for HMS's com.huawei.hmf.tasks.OnSuccessListener: receives a task's result on the main thread
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
