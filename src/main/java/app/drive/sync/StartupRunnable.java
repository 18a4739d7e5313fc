package app.drive.sync;

import jp.hapicom.cloudsignage.MainActivity;

/**
 * Shows the signage first and then starts sign-in.
 */
public final class StartupRunnable implements Runnable {
    public final MainActivity activity;
    public StartupRunnable(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        MainActivity mainActivity = this.activity;
        mainActivity.showSignage();
        mainActivity.startSignIn();
    }
}
