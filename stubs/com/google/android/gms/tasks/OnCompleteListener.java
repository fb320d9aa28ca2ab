// Stands in for com.google.android.gms.tasks.OnCompleteListener (Play services tasks, served only as
// an AAR): called once a Task has completed.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
