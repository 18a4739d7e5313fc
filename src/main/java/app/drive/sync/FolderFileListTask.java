package app.drive.sync;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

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
        // The requested fields must include modifiedTime, because DriveListingHandler reads it,
        // and nextPageToken, because a listing takes one page for each 100 or so items.
        Drive.Files.List request = manager.driveService.files().list()
                .setSupportsAllDrives(true)
                .setIncludeItemsFromAllDrives(true)
                .setSpaces("drive")
                .setFields("nextPageToken,files/id,files/name,files/mimeType,files/hasThumbnail,files/thumbnailLink,files/modifiedTime,files/shared")
                .setQ("trashed=false and '" + folderId + "' in parents");
        return allPages(request);
    }

    /**
     * Runs the listing and adds the files of each further page to the first page's list.
     */
    static FileList allPages(Drive.Files.List request) throws IOException {
        FileList result = request.execute();
        for (FileList page = result; page.getNextPageToken() != null; ) {
            page = request.setPageToken(page.getNextPageToken()).execute();
            result.getFiles().addAll(page.getFiles());
        }
        return result;
    }
}
