/*
 * File paths travel through WorkManager as input data. buildInputData writes them as strings under
 * the key "files", and the constructor reads that key back. doWork then hands the paths to
 * MediaStoreScanner.
 */
package com.gartetec.m4aencoding;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

public class MediaScannerWorker extends Worker {
    final String[] filePaths;

    /**
     * Paths come from File.getPath, so relative files stay relative.
     */
    static Data buildInputData(File[] files){
        String[] filePaths = new String[files.length];
        for (int i = 0; i < files.length; ++i){
            filePaths[i] = files[i].getPath();
        }
        return new Data.Builder()
                .putStringArray("files", filePaths)
                .build();
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Any scan exception is swallowed, and every run returns Result.success().
        try {
            new MediaStoreScanner().scanFiles(getApplicationContext(), filePaths);
        } catch (Exception ex){
            // Scan failures are ignored
        }
        return ListenableWorker.Result.success();
    }

    public MediaScannerWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters params) {
        super(appContext, params);
        // The key must match the one written by buildInputData; if it is absent, getStringArray
        // returns null.
        filePaths = params.getInputData().getStringArray("files");
    }
}
