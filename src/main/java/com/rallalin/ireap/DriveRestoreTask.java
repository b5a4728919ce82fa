/*
 * Replaces the local database "IREAP" with the content of the Drive file "ireap.db". Calling run
 * searches every page of the Drive listing for the first exact name match on a single-thread
 * executor. If a match is found, it starts downloadFile, which does the whole replacement on that
 * same executor. downloadFile reports its own outcome to the handler, because no listener is
 * attached to its Task. The download goes to a temporary file beside the database, and the
 * database is rebuilt from that file only after the download finishes.
 */
package com.rallalin.ireap;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Replaces the local database with the Drive file named "ireap.db". Codes sent: 1 success, 2 not
 * found, search failed or no Drive client, 5 local file not found, 6 I/O or database error.
 */
public class DriveRestoreTask implements Runnable{


    private final Drive drive;
    /**
     * The single thread keeps the search and the download of one instance in order and off the
     * caller's thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private Context context;
    private Handler handler;

    public DriveRestoreTask(Drive drive, Context context, Handler handler) {
        this.drive = drive;
        this.context = context;
        this.handler = handler;

    }


    /**
     * Sends code 2 in three cases: there is no Drive client, the search fails, or no file has the
     * name. The handler cannot tell these cases apart.
     */
    private void restore() {

        if (drive != null) {
            findFileByName("ireap.db").addOnSuccessListener(
                            new OnSuccessListener<File>() {
                                @Override
                                public void onSuccess(File file) {
                                    handleFile(file);
                                }

                                public void handleFile(File file) {
                                    if (file != null) {
                                        // The returned Task is not observed here, so
                                        // downloadFile's own handler messages are the only signal
                                        // of success or failure.
                                        downloadFile(file.getId());
                                    } else {
                                        Message message = handler.obtainMessage(2, "failed searching " + "ireap.db");
                                        handler.sendMessage(message);
                                    }
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@androidx.annotation.NonNull Exception exception) {
                                    Message message = handler.obtainMessage(2, "failed searching " + "ireap.db");
                                    handler.sendMessage(message);
                                }
                            });
        } else {
            Message message = handler.obtainMessage(2, "failed searching " + "ireap.db");
            handler.sendMessage(message);
        }
    }

    /**
     * Searches for a file in Drive by its name.
     */
    public Task<File> findFileByName(String fileName) {
        // Walks every page by following the page token and returns the first exact, case-sensitive
        // name match, or null once the last page is passed.
        return Tasks.call(
                executor,
                () -> {
                    String pageToken = null;
                    do {
                        FileList fileList = drive.files().list().setPageToken(pageToken).execute();
                        java.util.List<File> files = fileList.getFiles();
                        for (File file : files) {
                            if (file.getName().equals(fileName)) {
                                return file;

                            }
                        }
                        pageToken = fileList.getNextPageToken();
                    } while (pageToken != null);
                    return null;
                });
    }

    /**
     * Order matters: the remote file is first downloaded to a temporary file. Then dropAllTables
     * runs, the temporary file is copied over the database file, the database is reopened with
     * reopenWritableDatabase, and upgradeDatabase runs last.
     */
    public Task<Void> downloadFile(String fileID) {
        return Tasks.call(
                executor,
                () -> {

                    java.io.File dst = context.getDatabasePath("IREAP");
                    // For example, a database at .../databases/IREAP downloads to
                    // .../databases/IREAP.download.
                    java.io.File tmp = new java.io.File(dst.getPath() + ".download");
                    BufferedInputStream bis = null;
                    FileOutputStream out = null;
                    try {
                        // A failed download fails the Task here, before the local database is touched.
                        InputStream is = drive.files().get(fileID).executeMediaAsInputStream();


                        AppDatabase databaseManager = AppDatabase.getInstance(context);

                        bis = new BufferedInputStream(is);

                        out = new FileOutputStream(tmp);
                        byte[] buffer = new byte[1024];
                        int count;

                        // The loop stops when read returns -1 at end of stream. Each pass writes
                        // only the count bytes it read.
                        while ((count = bis.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }

                        // Both streams are closed before the tables are dropped, so the temporary
                        // file is complete on disk before it is copied.
                        bis.close();
                        out.flush();
                        out.close();
                        // Runs only after the whole backup has been downloaded.
                        databaseManager.dropAllTables();
                        // Written over in place: the open connection keeps reading this file.
                        bis = new BufferedInputStream(new FileInputStream(tmp));
                        out = new FileOutputStream(dst);
                        while ((count = bis.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                        bis.close();
                        out.flush();
                        databaseManager.reopenWritableDatabase();
                        // Runs after the reopen, so it works on the restored file.
                        databaseManager.upgradeDatabase();

                        // Sent only after the copy, the reopen and the upgrade have all returned
                        // without throwing.
                        handler.sendEmptyMessage(1);

                    } catch (FileNotFoundException e) {
                        Log.e(this.getClass().getSimpleName(), "File not found", e);
                        Message message = handler.obtainMessage(5, "Local file not found: " + dst.getAbsolutePath());
                        handler.sendMessage(message);
                        throw e;
                    } catch (IOException e) {
                        Log.e(this.getClass().getSimpleName(), "IO/Network Error", e);
                        Message message = handler.obtainMessage(6, "Network I/O error");
                        handler.sendMessage(message);
                        throw e;
                    } catch (RuntimeException e) {
                        Log.e(this.getClass().getSimpleName(), "Restore failed", e);
                        Message message = handler.obtainMessage(6, "Restore failed");
                        handler.sendMessage(message);
                        throw e;
                    } finally {
                        // Errors while closing are ignored here, because the outcome has already
                        // been reported.
                        try {
                            if (bis != null)
                                bis.close();
                            if (out != null)
                                out.close();
                        } catch (Exception ignored) {
                        }
                        // The temporary file is removed whether the restore succeeded or failed.
                        // The result of the delete is not checked.
                        tmp.delete();

                    }
                    return null;
                });
    }

    @Override
    public void run() {
        restore();
    }
}
