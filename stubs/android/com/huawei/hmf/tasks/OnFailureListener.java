/* Stand-in for Huawei HMF tasks (not served here): only the members the app calls. */
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
