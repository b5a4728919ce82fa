/*
 * Each request's execute() works at once on local files and makes no network call, so a missing or
 * malformed id fails with FileNotFoundException, unlike Drive, which reports an HTTP error
 * response.
 */
package com.google.api.services.drive;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for the Drive v3 client (google-api-services-drive), because Google Drive is a server
 * that can't be had here. It keeps the signed-in account's files on this machine, in the app's
 * files folder under drive/&lt;account&gt;/: each file's bytes under its id, and its name and mime
 * type in &lt;id&gt;.properties. Only the calls the app makes are here: list, get (metadata and
 * media), create and update.
 */
public class Drive {

    private final java.io.File folder;

    Drive(java.io.File folder) {
        this.folder = folder;
    }

    public Files files() {
        return new Files();
    }

    private java.io.File contentFile(String fileId) {
        return new java.io.File(folder, fileId);
    }

    private java.io.File metadataFile(String fileId) {
        return new java.io.File(folder, fileId + ".properties");
    }

    private File readMetadata(String fileId) throws IOException {
        java.io.File meta = metadataFile(fileId);
        if (fileId == null || fileId.contains("/") || !meta.isFile()) {
            throw new FileNotFoundException("File not found: " + fileId);
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(meta)) {
            props.load(in);
        }
        return new File().setId(fileId)
                .setName(props.getProperty("name"))
                .setMimeType(props.getProperty("mimeType"));
    }

    private void writeMetadata(File file) throws IOException {
        Properties props = new Properties();
        if (file.getName() != null) props.setProperty("name", file.getName());
        if (file.getMimeType() != null) props.setProperty("mimeType", file.getMimeType());
        try (OutputStream out = new FileOutputStream(metadataFile(file.getId()))) {
            props.store(out, null);
        }
    }

    private void writeContent(String fileId, AbstractInputStreamContent content) throws IOException {
        try (InputStream in = content.getInputStream();
             OutputStream out = new FileOutputStream(contentFile(fileId))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    public class Files {

        public List list() {
            return new List();
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public Create create(File metadata, AbstractInputStreamContent content) {
            return new Create(metadata, content);
        }

        public Update update(String fileId, File metadata, AbstractInputStreamContent content) {
            return new Update(fileId, metadata, content);
        }

        /** Lists every stored file, in the order of their ids, on one page. */
        public class List {
            /**
             * The token is ignored, unlike Drive, which uses it to fetch the next page.
             */
            public List setPageToken(String pageToken) {
                return this;
            }

            public FileList execute() throws IOException {
                java.util.List<File> files = new ArrayList<>();
                String[] names = folder.list();
                if (names != null) {
                    Arrays.sort(names);
                    for (String name : names) {
                        if (name.endsWith(".properties")) {
                            files.add(readMetadata(name.substring(0, name.length() - ".properties".length())));
                        }
                    }
                }
                return new FileList().setFiles(files);
            }
        }

        public class Get {
            private final String fileId;

            Get(String fileId) {
                this.fileId = fileId;
            }

            public File execute() throws IOException {
                return readMetadata(fileId);
            }

            public InputStream executeMediaAsInputStream() throws IOException {
                readMetadata(fileId);
                return new FileInputStream(contentFile(fileId));
            }
        }

        public class Create {
            private final File metadata;
            private final AbstractInputStreamContent content;

            Create(File metadata, AbstractInputStreamContent content) {
                this.metadata = metadata;
                this.content = content;
            }

            public File execute() throws IOException {
                // The id is a random UUID made here, whereas Drive assigns ids on its server.
                File file = new File().setId(UUID.randomUUID().toString())
                        .setName(metadata.getName())
                        .setMimeType(metadata.getMimeType());
                writeContent(file.getId(), content);
                writeMetadata(file);
                return file;
            }
        }

        /** Replaces the content and sets the metadata fields that are given; the id stays. */
        public class Update {
            private final String fileId;
            private final File metadata;
            private final AbstractInputStreamContent content;

            Update(String fileId, File metadata, AbstractInputStreamContent content) {
                this.fileId = fileId;
                this.metadata = metadata;
                this.content = content;
            }

            public File execute() throws IOException {
                File file = readMetadata(fileId);
                if (metadata.getName() != null) file.setName(metadata.getName());
                if (metadata.getMimeType() != null) file.setMimeType(metadata.getMimeType());
                writeContent(fileId, content);
                writeMetadata(file);
                return file;
            }
        }
    }

    public static class Builder {
        private final HttpRequestInitializer initializer;

        /**
         * The transport and JSON factory are not used: no request leaves this machine. The
         * credential gives the app context and the signed-in account, which selects the folder.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
            this.initializer = initializer;
        }

        /**
         * The name is dropped, unlike the library, which keeps it for its requests.
         */
        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Drive build() {
            // Any initializer other than GoogleAccountCredential fails here with
            // ClassCastException, and a missing account throws at build time; the library's
            // builder takes any initializer and does not check the account.
            GoogleAccountCredential credential = (GoogleAccountCredential) initializer;
            Context context = credential.getContext();
            String account = credential.getSelectedAccountName();
            if (account == null) {
                throw new IllegalStateException("No account signed in");
            }
            java.io.File folder = new java.io.File(new java.io.File(context.getFilesDir(), "drive"), account);
            folder.mkdirs();
            return new Drive(folder);
        }
    }
}
