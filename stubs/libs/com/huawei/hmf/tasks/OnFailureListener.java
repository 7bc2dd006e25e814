// Stand-in for HMS's com.huawei.hmf.tasks.OnFailureListener: receives a task's failure on the main thread
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
