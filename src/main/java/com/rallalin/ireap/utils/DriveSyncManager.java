package com.rallalin.ireap.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.rallalin.ireap.DriveBackupTask;
import com.rallalin.ireap.DriveRestoreTask;

/**
 * The settings screen's Drive helper for the backup file "ireap.db". Each call returns a Task
 * that runs on a worker thread, as DriveBackupTask and DriveRestoreTask do: the search, read,
 * create and update steps are DriveBackupTask's, the download is DriveRestoreTask's. Their message
 * codes (staging and I/O problems) are logged here; the caller learns the outcome from the Task.
 */
public class DriveSyncManager {

    private final DriveBackupTask backupTask;
    private final DriveRestoreTask restoreTask;

    public DriveSyncManager(Drive drive, Context context) {
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            Log.v(DriveSyncManager.class.getName(), "drive task code " + msg.what + ": " + msg.obj);
            return true;
        });
        this.backupTask = new DriveBackupTask(drive, context, handler);
        this.restoreTask = new DriveRestoreTask(drive, context, handler);
    }

    /**
     * The first file whose name equals the given one, or a successful task with a null result when
     * there is none.
     */
    public Task<File> findFile(String name) {
        return backupTask.findFileByName(name);
    }

    public Task<FileData> readFile(String fileId) {
        return backupTask.readFileContent(fileId);
    }

    /**
     * Uploads the current local database over the file with this id. The content read from the
     * remote file is not what is backed up; the file keeps the name "ireap.db".
     */
    public Task<Void> saveFile(String fileId, String content) {
        return backupTask.updateFile(fileId, "ireap.db");
    }

    /**
     * Uploads the current local database as a new file "ireap.db". The result is the file id.
     */
    public Task<String> createFile() {
        return backupTask.createFile();
    }

    /**
     * Writes the file's bytes over the local database. The task fails when the download fails.
     */
    public Task<Void> downloadFile(String fileId) {
        return restoreTask.downloadFile(fileId);
    }

    /**
     * A file's name and its content read as text.
     */
    public static class FileData {
        public final String name;
        public final String content;

        public FileData(String name, String content) {
            this.name = name;
            this.content = content;
        }

        public static FileData create(String name, String content) {
            return new FileData(name, content);
        }
    }
}
