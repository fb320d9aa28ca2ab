/*
 * Runs one-time upgrade migrations, gated by a version stamp kept in default preferences. The
 * first migration copies a boolean setting into Flutter's preference file under its "flutter."
 * prefix, and the second migrates the music folder. After the migrations run, the current version
 * code is stored as the new stamp.
 */
package com.callelia.callelia;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

abstract class UpgradeMigrator {
    private static long getAppVersionCode(@NonNull final Context context){
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // The int versionCode is widened to long, and -1 stands for a failed lookup.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1L;
        }
    }

    static void migrateIfNeeded(final Context context) {
        // Migrations run before the stamp is written, so a crash during them leaves the old stamp
        // and they run again on the next start.
        if (isUpgradeNeeded(context)) {
            runMigrations(context);

            // Set the last run version to the latest, so we don't run it again
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putLong("lastRunVersion", getAppVersionCode(context)).apply();
        }
    }

    private static void runMigrations(Context context){
        migrateFlutterPreferences(context);
        MusicFolderMigrator.migrateMusicFolder(context);
    }

    private static void migrateFlutterPreferences(Context context){
        final String flutterNameSharedPreferencesFileName = "FlutterSharedPreferences";
        final String wanted = "useUnmeteredNetworkOnly";
        final String wantedFlutter = "flutter." + wanted;
        SharedPreferences prefs = context
                .getSharedPreferences(flutterNameSharedPreferencesFileName, Context.MODE_PRIVATE);
        // An existing Flutter key means the value was copied earlier or set from Flutter, and it
        // is never overwritten.
        if (prefs.contains(wantedFlutter)){
            // Already migrated?
            return;
        }

        SharedPreferences old =
                PreferenceManager.getDefaultSharedPreferences(context);
        // The value is copied only if the old key exists, so the default true passed to getBoolean
        // is never used.
        if (old.contains(wanted)){
            prefs.edit().putBoolean(
                    wantedFlutter,
                    old.getBoolean(wanted, true)
            ).apply();
        }
    }

    private static boolean isUpgradeNeeded(Context context){
        // Check what version was last run
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        // A missing stamp reads as -1, so a fresh install runs the migrations. For example, a
        // stored 15 runs them and 16 skips them. A stored value below 16, including -1 from a
        // failed version lookup, makes them run again on the next start.
        return (preferences.getLong("lastRunVersion", -1) < 16);
    }
}
