/*
 * Each request carries its file paths as input data and has no constraints and no delay. With
 * APPEND, a new request waits behind any pending scan instead of replacing it, so scans run in the
 * order they were scheduled.
 */
package com.gartetec.m4aencoding;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Schedules a media scan of the given files, appended to the unique "mediascanner" work.
 */
public abstract class MediaScanScheduler {

    public static void scheduleScan(Context context, File[] files){
        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(MediaScannerWorker.class)
                        .setConstraints(Constraints.NONE)
                        .setInitialDelay(0, TimeUnit.SECONDS)
                        .setInputData(MediaScannerWorker.buildInputData(files));

        // MediaScannerWorker always returns success, so a failed scan never causes later appended
        // work to fail.
        WorkManager.getInstance(context).enqueueUniqueWork("mediascanner", ExistingWorkPolicy.APPEND, builder.build());
    }
}
