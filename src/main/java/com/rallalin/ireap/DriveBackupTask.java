/*
 * Uploads the local database "IREAP" to Google Drive as "ireap.db" and reports each outcome to a
 * Handler as a message code. Calling run starts a chain of Drive Tasks. First the listing is
 * searched for the name. If a match exists, its metadata and content are read and then its content
 * is replaced. Otherwise a new file is created. Each step copies the database into a staging file
 * in the external cache before uploading it. All Drive calls run on one single-thread executor
 * owned by the instance, while the listeners that link the steps run wherever the Tasks library
 * delivers them.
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
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.rallalin.ireap.utils.DriveSyncManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackupTask implements Runnable {

    /**
     * When this is null, backup sends code 2 and makes no Drive call.
     */
    private final Drive drive;
    /**
     * Because there is a single thread, the Tasks of one instance run one after another. For
     * example, two uploads never write the shared staging file at the same time.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private Context context;
    /**
     * Receives the result codes. 1 is success, 2 means the search failed or there is no client, 3
     * means the update failed, 4 means the create failed, 5 means the remote file could not be
     * read, 6 means the local database is missing, and 7 means a copy or close error. Codes other
     * than 1 carry a String as the message object.
     */
    private Handler handler;


    public DriveBackupTask(Drive drive, Context context, Handler handler) {
        this.drive = drive;
        this.context = context;
        this.handler = handler;
    }

    /**
     * Chains the steps through success listeners: search, then read and update or create, then
     * code 1. A failure at any step sends that step's code, and the later steps are skipped.
     */
    private void backup() {

        if (drive != null) {
            findFileByName("ireap.db")
                    .addOnSuccessListener(
                            new OnSuccessListener<File>() {
                                @Override
                                public void onSuccess(File file) {
                                    handleFile(file);
                                }

                                public void handleFile(File file) {
                                    if (file != null) {
                                        // A file was found: its metadata and content are read
                                        // first, and only then is it updated.
                                        readFileContent(file.getId())
                                                .addOnSuccessListener(
                                                        new OnSuccessListener<DriveSyncManager.FileData>() {
                                                            @Override
                                                            public void onSuccess(DriveSyncManager.FileData fileData) {
                                                                handleFileContent(fileData);
                                                            }

                                                            public void handleFileContent(DriveSyncManager.FileData fileData) {
                                                                // The name passed here comes from the Drive
                                                                // metadata, so the update keeps the file's current
                                                                // name. The new content comes from a fresh local
                                                                // copy, not from fileData.
                                                                updateFile(file.getId(), fileData.name).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                    @Override
                                                                    public void onSuccess(Void aVoid) {
                                                                        handleUpdate(aVoid);
                                                                    }

                                                                    public void handleUpdate(Void aVoid) {
                                                                        // The update finished, so the backup succeeded.
                                                                        handler.sendEmptyMessage(1);
                                                                    }
                                                                }).addOnFailureListener(new OnFailureListener() {
                                                                    @Override
                                                                    public void onFailure(Exception e) {
                                                                        // If the local copy in updateFile failed, it has
                                                                        // already sent code 6 or 7, so the handler receives
                                                                        // that message and then this code 3.
                                                                        Message message = handler.obtainMessage(3, "Create new file content failed");
                                                                        handler.sendMessage(message);
                                                                    }
                                                                });
                                                            }
                                                        })
                                                .addOnFailureListener(
                                                        new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@androidx.annotation.NonNull Exception exception) {
                                                                Log.v(this.getClass().getSimpleName(), "Error opening file");
                                                                // Reading the found file's metadata or content
                                                                // failed, so no update is attempted.
                                                                Message message = handler.obtainMessage(5, "Opening file failed");
                                                                handler.sendMessage(message);
                                                            }
                                                        });
                                    } else {
                                        // No matching file was found in the listing, so a new one
                                        // is created.
                                        createFile().addOnSuccessListener(
                                                new OnSuccessListener<String>() {
                                                    @Override
                                                    public void onSuccess(String s) {
                                                        handleCreated(s);
                                                    }

                                                    public void handleCreated(String fileID) {
                                                        // Now the file has been created.

                                                        handler.sendEmptyMessage(1);
                                                    }
                                                })
                                                .addOnFailureListener(
                                                        new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@androidx.annotation.NonNull Exception exception) {
                                                                // As with the update, a failed local copy inside
                                                                // createFile sends 6 or 7 before this code 4.
                                                                Message message = handler.obtainMessage(4, "Create new file failed");
                                                                handler.sendMessage(message);
                                                            }
                                                        });
                                    }
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@androidx.annotation.NonNull Exception exception) {
                                    // The listing itself failed, which gives the same code 2 that
                                    // a missing client gives.
                                    Message message = handler.obtainMessage(2, "failed searching " + "ireap.db");
                                    handler.sendMessage(message);
                                }
                            });
        } else {
            // With no Drive client, the handler gets the same code 2 as a failed search, so the
            // two cases look the same to it.
            Message message = handler.obtainMessage(2, "failed searching " + "ireap.db");
            handler.sendMessage(message);
        }
    }

    /**
     * Creates a new file in the user's My Drive folder and sets its name and content.
     *
     */
    public Task<String> createFile() {
        // Copies the database into the staging file, uploads that copy as a new Drive file and
        // yields the new file's ID. Any exception thrown in the callable fails the returned Task.
        return Tasks.call(
                executor,
                () -> {
                    File metadata = new File().setMimeType("application/octet-stream")
                            .setName("ireap.db");


                    // The staging copy is overwritten on every call and is the same path that
                    // updateFile uses. The upload reads this copy rather than the live database
                    // file.
                    java.io.File source = new java.io.File(context.getExternalCacheDir(), "ireap.db");
                    java.io.File input = context.getDatabasePath("IREAP");
                    InputStream is = null;
                    FileOutputStream os = null;

                    try {
                        is = new FileInputStream(input);
                        os = new FileOutputStream(source);
                        byte[] buffer = new byte[1024];
                        int length;
                        // The read returns -1 at end of stream, which stops the loop. For example,
                        // a 2500-byte database is copied as 1024 + 1024 + 452 bytes.
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                        os.flush();
                    } catch (FileNotFoundException e) {
                        Log.e(DriveSyncManager.class.getName(), "File not found ", e);
                        Message message = handler.obtainMessage(6, "Local file not found: " + input.getAbsolutePath());
                        handler.sendMessage(message);
                        // The exception is rethrown after reporting, so the Task fails and the
                        // caller's failure listener also runs.
                        throw e;
                    } catch (IOException e) {
                        Log.e(DriveSyncManager.class.getName(), "Error reading input file ", e);
                        Message message = handler.obtainMessage(7, "Network I/O error");
                        handler.sendMessage(message);
                        throw e;
                    } finally {
                        // An error while closing is reported as code 7 but is not rethrown, so the
                        // upload below still goes ahead.
                        try {
                            if (is != null)
                                is.close();
                            if (os != null)
                                os.close();
                        } catch (IOException e) {
                            Log.e(DriveSyncManager.class.getName(), "Error closing stream ", e);
                            Message message = handler.obtainMessage(7, "Network I/O error");
                            handler.sendMessage(message);
                        }
                    }

                    FileContent mediaContent = new FileContent("application/octet-stream", source);

                    // Create a new file on Drive
                    File googleFile =
                            drive.files().create(metadata, mediaContent).execute();
                    if (googleFile == null) {
                        // Turning a null result into an IOException makes the Task fail instead of
                        // succeeding with no ID.
                        throw new IOException("Null result when requesting file creation.");
                    }

                    // Return the file ID as string
                    return googleFile.getId();
                });
    }

    /**
     * Searches for a file in Drive by its name.
     */
    public Task<File> findFileByName(String fileName) {
        // Returns the first file whose name equals fileName exactly, or null if none does. Every
        // page of the listing is scanned by following the page token.
        return Tasks.call(
                executor,
                () -> {
                    // A null token asks for the first page.
                    String pageToken = null;
                    do {
                        FileList fileList = drive.files().list().setPageToken(pageToken).execute();
                        java.util.List<File> files = fileList.getFiles();
                        for (File file : files) {
                            // The match is exact and case-sensitive. If several files share the
                            // name, the first one in listing order is returned.
                            if (file.getName().equals(fileName)) {
                                return file;

                            }
                        }
                        // The last page has no next token, which ends the loop. At that point null
                        // is returned if nothing matched.
                        pageToken = fileList.getNextPageToken();
                    } while (pageToken != null);
                    return null;
                });
    }

    /**
     * Makes two requests: one for the metadata, to get the name, and one that downloads the media
     * as text. It yields both the name and the text as a FileData.
     */
    public Task<DriveSyncManager.FileData> readFileContent(String fileId) {
        return Tasks.call(
                executor,
                () -> {
                    // Retrieve the file metadata as a File object.

                    File metadata = drive.files().get(fileId).execute();
                    String fileName = metadata.getName();


                    // Stream the file contents to a String.
                    try (InputStream is = drive.files().get(fileId).executeMediaAsInputStream();
                         BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine drops the line terminators, so the collected contents are
                            // the lines joined with no separators between them.
                            stringBuilder.append(line);
                        }
                        String contents = stringBuilder.toString();

                        return DriveSyncManager.FileData.create(fileName, contents);
                    }
                });
    }

    public Task<Void> updateFile(String fileId, String fileName) {
        // Replaces the content of the existing Drive file fileId with a fresh copy of the local
        // database, and sets the name given in fileName.
        return Tasks.call(
                executor,
                () -> {
                    // Create a File containing any metadata changes.
                    File metadata = new File().setName(fileName);

                    // This is the same staging path and the same copy steps as createFile.
                    // Reporting works the same way too: 6 or 7 is sent and then the exception is
                    // rethrown.
                    java.io.File source = new java.io.File(context.getExternalCacheDir(), "ireap.db");
                    java.io.File input = context.getDatabasePath("IREAP");
                    InputStream is = null;
                    FileOutputStream os = null;

                    try {
                        is = new FileInputStream(input);
                        os = new FileOutputStream(source);
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                        os.flush();
                    } catch (FileNotFoundException e) {
                        Log.e(DriveSyncManager.class.getName(), "File not found ", e);
                        Message message = handler.obtainMessage(6, "Local file not found: " + input.getAbsolutePath());
                        handler.sendMessage(message);
                        throw e;
                    } catch (IOException e) {
                        Log.e(DriveSyncManager.class.getName(), "Error reading input file ", e);
                        Message message = handler.obtainMessage(7, "Network I/O error");
                        handler.sendMessage(message);
                        throw e;
                    } finally {
                        try {
                            if (is != null)
                                is.close();
                            if (os != null)
                                os.close();
                        } catch (IOException e) {
                            Log.e(DriveSyncManager.class.getName(), "Error closing stream ", e);
                            Message message = handler.obtainMessage(7, "Network I/O error");
                            handler.sendMessage(message);
                        }
                    }

                    FileContent mediaContent = new FileContent("application/octet-stream", source);

                    // Update the metadata and contents. An exception here fails the Task.
                    drive.files().update(fileId, metadata, mediaContent).execute();



                    // A Callable typed as Void must return null.
                    return null;
                });
    }

    @Override
    public void run() {
        // Only starts the Task chain and returns before any Drive work finishes. Results arrive
        // later through the handler.
        backup();
    }
}
