/*
 * Compares a new Drive listing with the cached items and decides whether a download is needed.
 * Each image or video goes into a fresh manager.newFiles map keyed by its Drive name. A file
 * reuses the cached item when the stored local name still matches; otherwise it gets a new
 * uncached item. Cached items absent from the listing are queued for removal. If anything changed,
 * FileDownloader runs on syncExecutor, followed by DownloadResultHandler or SyncErrorHandler.
 * Otherwise the sync ends here with the playlist untouched.
 */
package app.drive.sync;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public final class DriveListingHandler implements OnSuccessListener {
    public final DriveSignageManager manager;
    public DriveListingHandler(DriveSignageManager manager) {
        this.manager = manager;
    }
    @Override
    public void onSuccess(Object o) {
        FileList result = (FileList) o;
        manager.newFiles = new TreeMap<>();
        // Local files to delete after a successful download
        ArrayList<String> removes = new ArrayList<>();
        boolean filesChanged = false;
        for (File file : result.getFiles()) {
            // Check mime types
            String fileMimeType = file.getMimeType();
            // Folders and any other types that are not images or videos are skipped, so they never
            // reach newFiles.
            if (!fileMimeType.startsWith("image/") && !fileMimeType.startsWith("video/")) {
                continue;
            }
            String fileId = file.getId();
            String fileName = file.getName();
            String modifiedDate = manager.dateFormat.format(file.getModifiedTime().getValue());
            // The 14-digit modified time is put before the name, for example a.jpg becomes <14
            // digits>.a.jpg, so a changed modified time gives a new local name.
            String fileObjectName = modifiedDate + "." + fileName;
            SignageItem newItem;
            // Keys are Drive names, so if two listed files share a name, the later one replaces
            // the earlier one in newFiles.
            if (manager.cachedFiles.containsKey(fileName)) {
                if (manager.cachedFiles.get(fileName).fileName.equals(fileObjectName)) {
                    Log.i("GoogleDriveService", fileName + " exists");
                    newItem = manager.cachedFiles.get(fileName);
                    manager.newFiles.put(fileName, newItem);
                    continue;
                } else { // updated file on server
                    Log.i("GoogleDriveService", fileName + " updated");
                    // The old local file is only queued here. It is deleted when the schedule of
                    // a complete download is applied.
                    removes.add(manager.cachedFiles.get(fileName).fileName);
                    filesChanged = true;
                    newItem = new SignageItem(manager.context, fileId, fileName, fileObjectName, fileMimeType, false);
                }
            } else { // New file
                Log.i("GoogleDriveService", fileName + " is new");
                filesChanged = true;
                newItem = new SignageItem(manager.context, fileId, fileName, fileObjectName, fileMimeType, false);
            }
            manager.newFiles.put(fileName, newItem);
        }
        // Anything cached but not in the new map, for example a file removed from the folder, is
        // queued for deletion and counts as a change.
        for (Map.Entry<String, SignageItem> file : manager.cachedFiles.entrySet()) {
            if (!manager.newFiles.containsKey(file.getKey())) {
                Log.i("GoogleDriveService", file.getKey() + " is no longer needed");
                removes.add(file.getValue().fileName);
                filesChanged = true;
            }
        }
        if (filesChanged) {
            Task task = Tasks.call(manager.syncExecutor,
                    new FileDownloader(manager, manager.newFiles));
            task.addOnSuccessListener(new DownloadResultHandler(manager, removes));
            task.addOnFailureListener(new SyncErrorHandler(manager));
        } else {
            // With no change, this attempt is recorded as completed without building a new
            // schedule.
            manager.lastSyncAttempt = manager.nextSyncTime;
            manager.syncing = false;
            manager.nextSyncTime = manager.nextSyncTime();
        }
    }
}
