package app.drive.sync;

import com.google.api.services.drive.Drive;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Listing used for the "root" folder id.
 */
public final class RootFileListTask implements Callable {
    public final DriveSignageManager manager;
    public final String folderId;
    public RootFileListTask(DriveSignageManager manager, String folderId) {
        this.manager = manager;
        this.folderId = folderId;
    }
    @Override
    public Object call() throws IOException {
        // The query also takes in items shared with the account. The requested fields must include
        // modifiedTime, because DriveListingHandler reads it, and nextPageToken, because a listing
        // takes one page for each 100 or so items.
        Drive.Files.List request = manager.driveService.files().list()
                .setSupportsAllDrives(true)
                .setIncludeItemsFromAllDrives(true)
                .setSpaces("drive")
                .setFields("nextPageToken,files/id,files/name,files/mimeType,files/hasThumbnail,files/thumbnailLink,files/modifiedTime,files/shared")
                .setQ("trashed=false and ('" + folderId + "' in parents or sharedWithMe)");
        return FolderFileListTask.allPages(request);
    }
}
