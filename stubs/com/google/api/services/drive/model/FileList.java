package com.google.api.services.drive.model;

import java.util.List;

/**
 * Stand-in for the Drive API's file listing (google-api-services-drive), because Google Drive is a
 * server that can't be had here; see Drive.
 */
public final class FileList {

    private List<File> files;

    public List<File> getFiles() {
        return files;
    }

    /** Always null: the stand-in's listing is one page. */
    public String getNextPageToken() {
        return null;
    }

    public FileList setFiles(List<File> files) {
        this.files = files;
        return this;
    }
}
