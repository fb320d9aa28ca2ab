package com.callelia.backend;

import androidx.work.ListenableWorker;

/**
 * Holds a worker result so it can be set after creation. Starts as Result.success().
 */
class ResultHolder {
    private ListenableWorker.Result result = ListenableWorker.Result.success();

    ListenableWorker.Result getResult() {
        return result;
    }

    void setResult(ListenableWorker.Result result) {
        this.result = result;
    }
}
