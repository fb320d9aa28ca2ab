/*
 * Runs the one-time upgrade migrations at process start, before FlutterFcmHelper starts.
 */
package com.callelia.callelia;

import android.app.Application;

import com.callelia.backend.FlutterFcmHelper;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        UpgradeMigrator.migrateIfNeeded(this);

        FlutterFcmHelper.start(this);
    }
}
