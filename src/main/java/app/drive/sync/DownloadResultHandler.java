/*
 * Finishes a download run. The Integer result is how many items are now cached. Only when it
 * equals the size of newFiles is the schedule built, the replaced local files queued, and the
 * schedule applied at once unless scheduleLocked is set. In every case syncing ends and a new
 * nextSyncTime is set.
 */
package app.drive.sync;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;

public final class DownloadResultHandler implements OnSuccessListener {
    public final DriveSignageManager manager;
    public final ArrayList<String> filesToDelete;
    public DownloadResultHandler(DriveSignageManager manager, ArrayList<String> filesToDelete) {
        this.manager = manager;
        this.filesToDelete = filesToDelete;
    }
    @Override
    public void onSuccess(Object o) {
        Integer result = (Integer) o;
        manager.progressText = "";
        Log.i("GoogleDriveService", "download result:" + result + "/" + manager.newFiles.size());
        // For example, with 4 of 5 files cached nothing is built or queued, and lastSyncAttempt
        // keeps its old value.
        if (result == manager.newFiles.size()) {
            manager.buildSchedule();
            // The old files go when the schedule is applied, so a playlist in use keeps them.
            manager.filesToDelete.addAll(filesToDelete);
            if (!manager.scheduleLocked) {
                manager.applySchedule();
            }
            manager.lastSyncAttempt = manager.nextSyncTime;
        }
        manager.syncing = false;
        manager.nextSyncTime = manager.nextSyncTime();
    }
}
