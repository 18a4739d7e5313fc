/*
 * Polls every 30 seconds on the manager's Handler and starts a sync when no built schedule is
 * waiting, no sync is running, a folder is chosen and nextSyncTime has passed. A sync empties the
 * cache directory, lists the folder and passes the result to DriveListingHandler, or to
 * SyncFailureHandler on failure.
 */
package app.drive.sync;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.FileList;

import java.util.Calendar;

public final class SyncTask implements Runnable {
    public final DriveSignageManager manager;
    public SyncTask(DriveSignageManager manager) {
        this.manager = manager;
    }
    @Override
    public void run() {
        Calendar now = Calendar.getInstance();

        // folderId is checked before nextSyncTime, so a null nextSyncTime is never reached while
        // no folder is set.
        if (!manager.scheduleReady && !manager.syncing && !manager.folderId.equals("") && now.after(manager.nextSyncTime)) {
            manager.syncing = true;
            Log.i("GoogleDriveService", "startSync");

                manager.deleteRecursively(manager.context.getCacheDir());
                if (!manager.folderId.equals("")) {
                    Task<FileList> task = manager.listFiles(manager.folderId);
                    task.addOnSuccessListener(new DriveListingHandler(manager));
                    task.addOnFailureListener(new SyncFailureHandler(manager));
                } else {
                    manager.syncing = false;
                    manager.nextSyncTime = manager.nextSyncTime();
                }
        }
        // Reposts itself on every run, even when no sync starts, until scheduleSync or
        // onSignInFailed removes it.
        manager.handler.postDelayed(manager.syncRunnable, 30000);
    }
}
