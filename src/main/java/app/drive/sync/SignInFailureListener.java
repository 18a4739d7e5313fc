/*
 * When the sign-in task completes, tells the signage object that sign-in failed and swaps the
 * screen to the sign-in page with its button shown.
 */
package app.drive.sync;

import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import jp.hapicom.cloudsignage.MainActivity;
import jp.hapicom.cloudsignage.R;

public final class SignInFailureListener implements OnCompleteListener {
    public final MainActivity activity;

    public SignInFailureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task task) {
        this.activity.signage.onSignInFailed();
        this.activity.findViewById(R.id.wait_view).setVisibility(View.INVISIBLE);
        // wait_view is hidden before this layout replaces the screen; signin_btn is looked up
        // afterwards so it is found in the new layout.
        this.activity.setContentView(R.layout.page_signin);
        this.activity.findViewById(R.id.signin_btn).setVisibility(View.VISIBLE);
    }
}
