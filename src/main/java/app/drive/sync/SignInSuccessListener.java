/*
 * Finishes a successful Google sign-in. The account email is saved to the "config" preferences and
 * the manager. A Drive client with read-only scope is built for that account and stored in the
 * manager, and scheduleSync starts the polling loop. When the activity is not auto-starting, the
 * settings page is shown and filled from the manager's current values, with the start button
 * disabled while no folder is chosen.
 */
package app.drive.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;

import jp.hapicom.cloudsignage.MainActivity;
import jp.hapicom.cloudsignage.R;

public final class SignInSuccessListener implements OnSuccessListener {
    public final MainActivity activity;

    public SignInSuccessListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        GoogleSignInAccount account = (GoogleSignInAccount) result;
        String email = account.getEmail();
        SharedPreferences.Editor editor = this.activity.signage.context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        editor.putString("account_email", email);
        editor.apply();
        this.activity.signage.accountEmail = email;
        // The listing and download calls in this package only read from Drive, which is what this
        // scope allows.
        GoogleAccountCredential googleAccountCredential = GoogleAccountCredential.usingOAuth2(
                activity, Collections.singleton(DriveScopes.DRIVE_READONLY)
        );
        googleAccountCredential.setSelectedAccount(account.getAccount());

        Drive drive = new Drive.Builder(
                new NetHttpTransport(),
                new GsonFactory(),
                googleAccountCredential
        )
                .setRootUrl(this.activity.signage.context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                .setApplicationName(activity.getString(R.string.app_name))
                .build();
        this.activity.signage.driveService = drive;
        // Comes after driveService is set, because the listing that SyncTask starts calls it.
        this.activity.signage.scheduleSync();

        // When auto-starting, the current view is left as it is.
        if (activity.autoStart == false) {
            activity.setContentView(R.layout.page_settings);
            ((TextView) activity.findViewById(R.id.selected_folder_name)).setText(this.activity.signage.folderName);
            // An empty folderId means no folder is chosen, so a placeholder image and text are
            // shown and starting is blocked.
            if (this.activity.signage.folderId.equals("")) {
                ((ImageView) activity.findViewById(R.id.folder_image)).setImageDrawable(activity.getResources().getDrawable(R.drawable.no_folder));
                ((TextView) activity.findViewById(R.id.selected_folder_name)).setText(activity.getString(R.string.settings_folder_not_set));
                activity.findViewById(R.id.signage_start_btn).setEnabled(false);
            }

            ((TextView) activity.findViewById(R.id.settings_value_display_time)).setText(String.valueOf(this.activity.signage.displaySeconds.intValue()));
            ((TextView) activity.findViewById(R.id.settings_value_fadein)).setText(String.valueOf(this.activity.signage.getFadeIn()));
            ((TextView) activity.findViewById(R.id.settings_value_fadeout)).setText(String.valueOf(this.activity.signage.getFadeOut()));
            ((TextView) activity.findViewById(R.id.settings_value_rotation)).setText(String.valueOf(this.activity.signage.getRotation()));
            // "f" means fit, anything else is shown as crop
            TextView scaleView = activity.findViewById(R.id.settings_value_scale);
            boolean fit = activity.signage.scale.equals("f");
            scaleView.setText(activity.signage.context.getString(fit ? R.string.settings_scale_fit : R.string.settings_scale_crop));
            ((TextView) activity.findViewById(R.id.account_email)).setText(activity.signage.accountEmail);
            ((TextView) activity.findViewById(R.id.settings_value_max_pixel)).setText(String.valueOf(this.activity.signage.maxImagePixel.intValue()));
            ((TextView) activity.findViewById(R.id.settings_value_auto_start)).setText(this.activity.signage.getAutoStartLabel());
            ((TextView) activity.findViewById(R.id.settings_value_pseudo_sync)).setText(this.activity.signage.getPseudoSyncLabel());
        }
    }
}
