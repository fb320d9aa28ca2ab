// Stands in for androidx.work.Worker (WorkManager, served only as an AAR): a worker whose doWork runs
// synchronously on the WorkManager stand-in's background executor.
package androidx.work;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Result doWork();

    @Override
    public final ListenableFuture<Result> startWork() {
        return Futures.immediateFuture(doWork());
    }
}
