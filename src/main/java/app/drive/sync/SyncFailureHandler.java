package app.drive.sync;

public final class SyncFailureHandler implements e.c.a.a.g.b_2 {
    public final DriveSignageManager manager;
    public SyncFailureHandler(DriveSignageManager manager) {
        this.manager = manager;
    }
    @Override
    public void a(Exception exception) {
        DriveSignageManager manager = this.manager;
        exception.printStackTrace();
        // A failed listing frees the sync flag and retries at the next interval slot, not
        // immediately.
        manager.syncing = false;
        manager.nextSyncTime = manager.nextSyncTime();
    }
}
