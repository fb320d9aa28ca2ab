// Stands in for androidx.work.WorkManager (served only as an AAR). It keeps unique work in memory for
// the process: enqueueUniqueWork with REPLACE cancels and drops the name's unfinished work and queues
// the new request; with APPEND the request waits BLOCKED behind the name's last unfinished work, runs
// once that succeeded, and fails when it failed. A request runs after its initial delay on a
// background executor: its worker is built by reflection through its (Context, WorkerParameters)
// constructor, then success() ends it SUCCEEDED, failure() or an exception FAILED, and retry() queues
// it again (ENQUEUED) after retryBackoffMillis. Constraints are recorded (WorkInfo.getConstraints)
// and treated as met: these machines have no network to wait for.
package androidx.work;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    /** Delay before a retried work runs again; WorkManager's default backoff is 30 seconds. */
    public static volatile long retryBackoffMillis = 30_000;

    private static WorkManager instance;

    private final Context appContext;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, List<Work>> uniqueWork = new HashMap<>();

    private WorkManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One instance per application; a new application (as each Robolectric test makes) drops the old one's work. */
    public static synchronized WorkManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            if (instance != null) {
                instance.executor.shutdownNow();
            }
            instance = new WorkManager(appContext);
        }
        return instance;
    }

    public synchronized void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy,
            OneTimeWorkRequest request) {
        List<Work> works = uniqueWork.computeIfAbsent(uniqueWorkName, name -> new ArrayList<>());
        Work last = works.isEmpty() ? null : works.get(works.size() - 1);
        Work work = new Work(uniqueWorkName, request);
        if (policy == ExistingWorkPolicy.REPLACE) {
            for (Work old : works) {
                if (!old.state.isFinished()) {
                    old.state = WorkInfo.State.CANCELLED;
                    if (old.pending != null) {
                        old.pending.cancel(false);
                    }
                }
            }
            works.clear();
        } else if (last != null && !last.state.isFinished()) {
            work.state = WorkInfo.State.BLOCKED;
        } else if (last != null && last.state == WorkInfo.State.FAILED) {
            work.state = WorkInfo.State.FAILED;
        }
        works.add(work);
        if (work.state == WorkInfo.State.ENQUEUED) {
            schedule(work, request.initialDelayMillis);
        }
    }

    public synchronized ListenableFuture<List<WorkInfo>> getWorkInfosForUniqueWork(String uniqueWorkName) {
        List<WorkInfo> infos = new ArrayList<>();
        for (Work work : uniqueWork.getOrDefault(uniqueWorkName, new ArrayList<>())) {
            infos.add(new WorkInfo(work.state, work.request.constraints));
        }
        return Futures.immediateFuture(infos);
    }

    private void schedule(Work work, long delayMillis) {
        work.pending = executor.schedule(() -> run(work), delayMillis, TimeUnit.MILLISECONDS);
    }

    private void run(Work work) {
        synchronized (this) {
            if (work.state != WorkInfo.State.ENQUEUED) {
                return;
            }
            work.state = WorkInfo.State.RUNNING;
        }
        ListenableWorker.Result result;
        try {
            ListenableWorker worker = work.request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(appContext, new WorkerParameters(work.request.inputData));
            result = worker.startWork().get();
        } catch (Exception e) {
            result = ListenableWorker.Result.failure();
        }
        finish(work, result);
    }

    private synchronized void finish(Work work, ListenableWorker.Result result) {
        if (work.state != WorkInfo.State.RUNNING) {
            return; // cancelled by REPLACE while it ran
        }
        if (result instanceof ListenableWorker.Result.Retry) {
            work.state = WorkInfo.State.ENQUEUED;
            schedule(work, retryBackoffMillis);
            return;
        }
        settle(work, result instanceof ListenableWorker.Result.Success);
    }

    /** Ends the work and hands the outcome to the work appended behind it. */
    private void settle(Work work, boolean succeeded) {
        work.state = succeeded ? WorkInfo.State.SUCCEEDED : WorkInfo.State.FAILED;
        List<Work> works = uniqueWork.get(work.uniqueWorkName);
        int next = works.indexOf(work) + 1;
        if (next > 0 && next < works.size() && works.get(next).state == WorkInfo.State.BLOCKED) {
            Work dependent = works.get(next);
            if (succeeded) {
                dependent.state = WorkInfo.State.ENQUEUED;
                schedule(dependent, dependent.request.initialDelayMillis);
            } else {
                settle(dependent, false);
            }
        }
    }

    private static final class Work {
        final String uniqueWorkName;
        final OneTimeWorkRequest request;
        WorkInfo.State state = WorkInfo.State.ENQUEUED;
        Future<?> pending;

        Work(String uniqueWorkName, OneTimeWorkRequest request) {
            this.uniqueWorkName = uniqueWorkName;
            this.request = request;
        }
    }
}
