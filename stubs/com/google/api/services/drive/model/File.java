package com.google.api.services.drive.model;

/**
 * Stand-in for the Drive API's file metadata (google-api-services-drive), because Google Drive is
 * a server that can't be had here; see Drive.
 */
public final class File {

    private String id;
    private String name;
    private String mimeType;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }
}
