/*
 * Shows the signage first and then begins sign-in, in that order.
 */
package app.drive.sync;

import jp.hapicom.cloudsignage.MainActivity;

public final class StartupRunnable implements Runnable {
    public final MainActivity activity;
    public StartupRunnable(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        this.activity.showSignage();
        this.activity.startSignIn();
    }
}
