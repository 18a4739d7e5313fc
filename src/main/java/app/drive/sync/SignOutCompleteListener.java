/*
 * Runs when a Google sign-out finishes, whether or not it succeeded. It forgets the chosen folder
 * and puts the activity back on the sign-in page with the sign-in button shown again, because
 * onSignInClick had hidden it.
 */
package app.drive.sync;

import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import jp.hapicom.cloudsignage.MainActivity;
import jp.hapicom.cloudsignage.R;

/**
 * Clears the stored folder and shows the sign-in page. The task argument is never read.
 */
public final class SignOutCompleteListener implements OnCompleteListener {
    /**
     * Kept so the callback can reach the signage manager and replace the layout.
     */
    public final MainActivity activity;
    public SignOutCompleteListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onComplete(Task task) {
        // The wait view is hidden before setContentView replaces the layout.
        this.activity.signage.clearFolder();
        this.activity.findViewById(R.id.wait_view).setVisibility(View.INVISIBLE);
        this.activity.setContentView(R.layout.page_signin);
        this.activity.findViewById(R.id.signin_btn).setVisibility(View.VISIBLE);
    }
}
