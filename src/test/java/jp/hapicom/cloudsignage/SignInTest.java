/*
 * Covers MainActivity's start and account flow against the sign-in stubs and a local Drive server
 * over empty folders. Each test launches the activity and lets the main looper run so the silent
 * sign-in settles. It then signs in, signs out or cancels the account chooser, and checks the
 * visible views, the activity's signage object and the "config" preferences. Values that a test
 * needs at start are committed to "config" before launch.
 */
package jp.hapicom.cloudsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The start, signing in, a failed sign-in and signing out, through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The app's own "config" preferences, which the tests both seed and inspect.
     */
    private final SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);

    @Before
    public void serveAnEmptyDrive() throws Exception {
        // Before every test, points "drive_root_url" at a fresh server over two empty temporary
        // folders, so signing in reaches a Drive with no files.
        TestHost.drive(Files.createTempDirectory("mine").toFile(), Files.createTempDirectory("shared").toFile());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startPlaysCachedFilesAndOffersSignIn() throws Exception {
        // A cached file carries a prefix before its name: "20240102030405.a.png" plays as "a.png",
        // while the cached item keeps the full file name.
        File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "20240102030405.a.png");
        assertTrue(cached.createNewFile());
        MainActivity activity = TestHost.launch().get();
        assertEquals("a.png", activity.signage.playlist.get(0).first);
        assertEquals("20240102030405.a.png", activity.signage.cachedFiles.get("a.png").fileName);
        // Lets the silent sign-in attempt fail before the buttons are checked.
        TestHost.run(100);
        // Nobody signed in before, so the silent sign-in fails and the button shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signin_btn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.wait_view).getVisibility());
    }

    @Test
    public void signInFillsTheSettingsWithoutAFolder() throws Exception {
        MainActivity activity = TestHost.launch().get();
        TestHost.run(100);
        TestHost.signIn(activity, "user@example.com");
        assertEquals("user@example.com", config.getString("account_email", ""));
        assertNotNull(activity.signage.driveService);
        assertEquals("user@example.com", text(activity, R.id.account_email));
        // No folder_id is stored, so the folder reads "Folder not set" and the start button stays
        // disabled. The values below are the defaults shown for an empty config.
        assertEquals("Folder not set", text(activity, R.id.selected_folder_name));
        assertFalse(activity.findViewById(R.id.signage_start_btn).isEnabled());
        assertEquals("8", text(activity, R.id.settings_value_display_time));
        assertEquals("1", text(activity, R.id.settings_value_fadein));
        assertEquals("0", text(activity, R.id.settings_value_rotation));
        assertEquals("Crop", text(activity, R.id.settings_value_scale));
        assertEquals("5", text(activity, R.id.settings_value_max_pixel));
        assertEquals("Off", text(activity, R.id.settings_value_auto_start));
        assertEquals("Off", text(activity, R.id.settings_value_pseudo_sync));
    }

    @Test
    public void signOutClearsTheFolder() throws Exception {
        // commit writes synchronously, so the launch below already sees the folder.
        config.edit().putString("folder_id", "f1").putString("folder_name", "Lobby").commit();
        MainActivity activity = TestHost.launch().get();
        TestHost.run(100);
        TestHost.signIn(activity, "user@example.com");
        assertEquals("Lobby", text(activity, R.id.selected_folder_name));
        assertTrue(activity.findViewById(R.id.signage_start_btn).isEnabled());

        activity.findViewById(R.id.signout_btn).performClick();
        TestHost.run(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signin_btn).getVisibility());
        assertFalse(config.contains("folder_id"));
        assertEquals("", activity.signage.folderName);
    }

    @Test
    public void cancelledChooserGoesBackToTheSignInButton() throws Exception {
        // A stale address is stored first, so the test can show that a cancelled chooser removes
        // it.
        config.edit().putString("account_email", "old@example.com").commit();
        MainActivity activity = TestHost.launch().get();
        TestHost.run(100);
        activity.findViewById(R.id.signin_btn).performClick();
        // The button hides while the chooser is open.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.signin_btn).getVisibility());
        // Answers the chooser with RESULT_CANCELED and no data, which the sign-in stub turns into
        // a failed task.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        TestHost.run(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signin_btn).getVisibility());
        assertEquals("", activity.signage.accountEmail);
        assertFalse(config.contains("account_email"));
        assertNull(activity.signage.driveService);
    }

    @Test
    public void autoStartShowsTheSignageAndKeepsIt() throws Exception {
        MainActivity first = TestHost.launch().get();
        TestHost.run(100);
        TestHost.signIn(first, "user@example.com");
        // Written after the first session has signed in, so the second launch finds both the
        // remembered account and a folder with auto start on.
        config.edit().putString("folder_id", "f1").putString("folder_name", "Lobby").putBoolean("auto_start", true).commit();

        MainActivity activity = TestHost.launch().get();
        // Longer than the other runs, because the silent sign-in and then the automatic start of
        // the signage must both happen.
        TestHost.run(500);
        assertTrue(activity.autoStart);
        assertNotNull(activity.signage.driveService);
        // The signage frame is present and a settings row is gone, which shows that the signage
        // layout replaced the settings.
        assertNotNull(activity.findViewById(R.id.signage_frame));
        assertNull(activity.findViewById(R.id.settings_value_rotation));
    }
}
