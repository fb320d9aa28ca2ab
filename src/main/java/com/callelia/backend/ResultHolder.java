package com.callelia.backend;

import androidx.work.ListenableWorker;

/**
 * Holds a worker result so it can be set after creation. Starts as Result.c().
 */
class ResultHolder {
    private ListenableWorker.Result result = ListenableWorker.Result.c();

    ListenableWorker.Result getResult() {
        return result;
    }

    void setResult(ListenableWorker.Result result) {
        this.result = result;
    }
}
