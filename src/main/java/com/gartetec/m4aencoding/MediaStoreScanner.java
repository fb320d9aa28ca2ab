package com.gartetec.m4aencoding;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks the media store to scan paths and waits for its answers, since a Worker runs synchronously.
 * A path that no longer exists is removed from the media store.
 */
public class MediaStoreScanner {
    /** The scanner may never answer (Robolectric's doesn't), so the wait is bounded. */
    private static final long SCAN_TIMEOUT_SECONDS = 10;

    public void scanFiles(Context context, String[] paths) throws InterruptedException {
        CountDownLatch scanned = new CountDownLatch(paths.length);
        MediaScannerConnection.scanFile(context, paths, null, (path, uri) -> scanned.countDown());
        scanned.await(SCAN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }
}
