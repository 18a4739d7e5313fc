/*
 * Runnable that sets the activity's infoExpanded flag back to false on whichever thread runs it.
 */
package app.drive.sync;

import jp.hapicom.cloudsignage.MainActivity;

public final class ResetFlagTask implements Runnable {
    public final MainActivity activity;

    public ResetFlagTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.infoExpanded = false;
    }
}
