/*
 * Ends a sync whose download run threw. It logs the error, clears the progress text and the
 * syncing flag, and sets the next sync time, leaving lastSyncAttempt and the playlist unchanged.
 */
package app.drive.sync;

import com.google.android.gms.tasks.OnFailureListener;

public final class SyncErrorHandler implements OnFailureListener {
    public final DriveSignageManager manager;
    public SyncErrorHandler(DriveSignageManager manager) {
        this.manager = manager;
    }
    @Override
    public void onFailure(Exception exception) {
        exception.printStackTrace();
        manager.progressText = "";
        manager.syncing = false;
        manager.nextSyncTime = manager.nextSyncTime();
    }
}
