// Stands in for androidx.work.WorkerParameters (WorkManager, served only as an AAR): what the
// WorkManager stand-in hands a worker's (Context, WorkerParameters) constructor.
package androidx.work;

public final class WorkerParameters {
    private final Data inputData;

    WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }

    public Data getInputData() {
        return inputData;
    }
}
