/*
 * When the Callelia folder already exists, audio files are moved one by one into it; otherwise the
 * whole old folder is renamed. In both cases each moved file's old and new path go to
 * MediaScanScheduler, so the media store can drop the stale entry and index the new one.
 */
package com.callelia.callelia;

import android.content.Context;
import android.os.Environment;

import com.gartetec.m4aencoding.MediaScanScheduler;

import audio.AudioFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves Music/MusicOrganiser to Music/Callelia and queues media scans of both the old and the
 * new paths.
 */
abstract class MusicFolderMigrator {

    private static void moveFiles(Context context, File source, File dest){
        // Only entries whose names AudioFiles.isAudioFile accepts are moved; anything else stays
        // in the old folder.
        File [] fList = source.listFiles((dir, name) -> isAudioFile(dir, name));

        // listFiles gives null when the source can't be listed, and then no scan is scheduled.
        if (fList == null){
            return;
        }

        // Sized for two entries per file: the old path and the new path.
        List<File> scanFiles = new ArrayList<>(fList.length * 2);

        for (File file : fList) {
            File newFile = new File(dest, file.getName());
            // A failed rename leaves the file where it is and adds nothing to the scan list.
            if (file.renameTo(newFile)) {
                scanFiles.add(file);
                scanFiles.add(newFile);
            }
        }

        MediaScanScheduler.scheduleScan(context, scanFiles.toArray(new File[0]));
    }

    private static boolean isAudioFile(File dir, String name) {
        return AudioFiles.isAudioFile(name);
    }

    static void migrateMusicFolder(Context context){
        final String oldFolderName = "MusicOrganiser";
        final String newFolderName = "Callelia";
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File oldFolder = new File(musicDir, oldFolderName);
        if (!oldFolder.exists()){
            return;
        }

        File newFolder = new File(musicDir, newFolderName);
        // If the new path exists, the old folder is never renamed: only a directory receives moved
        // files, and a plain file at that path ends the migration.
        if (newFolder.exists()){
            if (newFolder.isDirectory()){
                // Move files
                moveFiles(context, oldFolder, newFolder);
            }
            return;
        }

        // A failed rename leaves both paths untouched and schedules no scan.
        if (!oldFolder.renameTo(newFolder)){
            return;
        }

        File [] files = newFolder.listFiles();
        // null when the old path was a plain file or the renamed folder cannot be listed.
        if (files == null){
            return;
        }
        List<File> scanFiles = new ArrayList<>(files.length * 2);
        for (File file : files) {
            // Subdirectories are skipped, so only top-level files are rescanned, each paired with
            // its former path under the old folder.
            if (!file.isDirectory()) {
                scanFiles.add(file);
                scanFiles.add(new File(oldFolder, file.getName()));
            }
        }
        MediaScanScheduler.scheduleScan(context, scanFiles.toArray(new File[0]));
    }
}
