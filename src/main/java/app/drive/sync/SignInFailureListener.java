package app.drive.sync;

import android.view.View;

import jp.hapicom.cloudsignage.MainActivity;
import jp.hapicom.cloudsignage.R;

/**
 * Clears the sign-in state and goes back to the sign-in page.
 */
public final class SignInFailureListener implements e.c.a.a.g.a {
    public final MainActivity activity;

    public SignInFailureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(e.c.a.a.g.e_2 task) {
        this.activity.signage.onSignInFailed();
        // wait_view is hidden before setContentView swaps the layout. signin_btn can only be found
        // after the swap.
        this.activity.findViewById(R.id.wait_view).setVisibility(View.INVISIBLE);
        this.activity.setContentView(R.layout.page_signin);
        this.activity.findViewById(R.id.signin_btn).setVisibility(View.VISIBLE);
    }
}
