package app.drive.sync;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Lists the direct, non-trashed children of folderId, including items on shared drives.
 */
public final class FolderFileListTask implements Callable {
    public final DriveSignageManager manager;
    public final String folderId;
    public FolderFileListTask(DriveSignageManager manager, String folderId) {
        this.manager = manager;
        this.folderId = folderId;
    }
    @Override
    public Object call() throws IOException {
        DriveSignageManager manager = this.manager;
        String folderId = this.folderId;
        // The requested fields must include modifiedTime, because DriveListingHandler reads it.
        return manager.driveService.files().list()
                .setSupportsAllDrives(true)
                .setIncludeItemsFromAllDrives(true)
                .setSpaces("drive")
                .setFields("files/id,files/name,files/mimeType,files/hasThumbnail,files/thumbnailLink,files/modifiedTime,files/shared")
                .setQ("trashed=false and '" + folderId + "' in parents")
                .execute();
    }
}
