// Stands in for com.google.android.gms.tasks.Task (Play services tasks, served only as an AAR): the
// outcome of an operation. The Firebase stand-in's operations complete at once and don't fail, so a
// Task here is made complete and successful (Tasks.forResult); listeners are called on the main
// thread, as the real Task does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {
    private final TResult result;

    Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    /** No failed Task is ever made here. */
    public Exception getException() {
        return null;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
