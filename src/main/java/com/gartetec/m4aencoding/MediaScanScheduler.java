package com.gartetec.m4aencoding;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import m0.C_2;
import m0.D_2;
import m0.d_2;
import m0.h_2;
import m0.r_2;

/**
 * Schedules a media scan of the given files, appended to the unique "mediascanner" work.
 */
public abstract class MediaScanScheduler {

    public static void scheduleScan(Context context, File[] files){
        D_2.a_2 builder =
                new r_2.a_2(MediaScannerWorker.class)
                        .j(d_2.j)
                        .m(0, TimeUnit.SECONDS)
                        .n(MediaScannerWorker.buildInputData(files));

        // All scans share the unique name "mediascanner", so a new request queues behind earlier
        // ones.
        C_2.i(context).h("mediascanner", h_2.APPEND, (r_2) builder.b());
    }
}
