/* Stand-in for Huawei HMF tasks (not served here): only the members the app calls.
 * A task here is already complete; its listeners run on the main looper. */
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    /** A completed task: successful when exception is null. */
    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        if (exception == null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
        return this;
    }
}
