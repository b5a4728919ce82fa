package com.google.api.services.drive;

/**
 * Stand-in for the Drive API's scope names (google-api-services-drive), because the Drive service
 * classes are replaced by a local stand-in (see Drive): Google Drive is a server that can't be had
 * here.
 */
public class DriveScopes {

    public static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";

    private DriveScopes() {
    }
}
