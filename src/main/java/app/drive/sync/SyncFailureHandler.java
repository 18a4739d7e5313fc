/*
 * Ends a sync whose listing failed. It logs the error, clears syncing and moves nextSyncTime to
 * the next interval boundary, when SyncTask tries again.
 */
package app.drive.sync;

import com.google.android.gms.tasks.OnFailureListener;

public final class SyncFailureHandler implements OnFailureListener {
    public final DriveSignageManager manager;
    public SyncFailureHandler(DriveSignageManager manager) {
        this.manager = manager;
    }
    @Override
    public void onFailure(Exception exception) {
        exception.printStackTrace();
        manager.syncing = false;
        manager.nextSyncTime = manager.nextSyncTime();
    }
}
