package app.drive.sync;

/**
 * A failed download clears the progress text and retries at the next slot. cachedFiles and the
 * local files stay as they are.
 */
public final class SyncErrorHandler implements e.c.a.a.g.b_2 {
    public final DriveSignageManager manager;
    public SyncErrorHandler(DriveSignageManager manager) {
        this.manager = manager;
    }
    @Override
    public void a(Exception exception) {
        DriveSignageManager manager = this.manager;
        exception.printStackTrace();
        manager.progressText = "";
        manager.syncing = false;
        manager.nextSyncTime = manager.nextSyncTime();
    }
}
