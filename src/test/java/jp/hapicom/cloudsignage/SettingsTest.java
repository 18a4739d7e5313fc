/*
 * Drives the settings screen's choice dialogs through MainActivity and checks where each choice
 * lands. A signed-in session sets rotation, scale, auto start and pseudo sync through choose, and
 * then reads the stored "config" preferences. A second launch signs in silently from the
 * remembered account. It checks that the dialogs reopen on the stored values and that the
 * activity's signage object follows the new choices.
 */
package jp.hapicom.cloudsignage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import ui.widget.picker.SettingsNumberPicker;

/**
 * Each settings row opens a picker on the stored value; OK stores the new one and shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Reassigned on the second launch, so choose always acts on the newest activity.
     */
    private MainActivity activity;

    /**
     * Opens a row's dialog, checks that the picker starts at storedIndex, picks index, presses OK
     * and checks that valueView now reads label. It relies on the dialog's view being the
     * SettingsNumberPicker itself.
     */
    private void choose(int row, int storedIndex, int index, int valueView, String label) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        SettingsNumberPicker picker = (SettingsNumberPicker) shadowOf(dialog).getView();
        assertEquals(storedIndex, picker.getValue());
        picker.setValue(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK click left queued on the main looper before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(label, ((TextView) activity.findViewById(valueView)).getText().toString());
    }

    @Test
    public void eachDialogStoresItsValueAndLabel() throws Exception {
        activity = TestHost.launch().get();
        TestHost.run(100);
        TestHost.signIn(activity, "user@example.com");
        // Rotation index 2 reads "180" and is stored as 180. Scale starts on index 1, the default
        // Crop, and index 0 gives "Fit", which is stored as "f".
        choose(R.id.settings_rotation, 0, 2, R.id.settings_value_rotation, "180");
        choose(R.id.settings_scale, 1, 0, R.id.settings_value_scale, "Fit");
        choose(R.id.settings_auto_start, 0, 1, R.id.settings_value_auto_start, "On");
        choose(R.id.settings_pseudo_sync, 0, 1, R.id.settings_value_pseudo_sync, "On");
        SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
        // The fallbacks of -1, "" and false differ from the expected values, so a missing key
        // fails the check.
        assertEquals(Map.of("default_rotation", 180, "default_scale", "f", "auto_start", true, "pseudo_sync", true),
                Map.of("default_rotation", config.getInt("default_rotation", -1), "default_scale", config.getString("default_scale", ""),
                        "auto_start", config.getBoolean("auto_start", false), "pseudo_sync", config.getBoolean("pseudo_sync", false)));

        // A restart opens each dialog on the stored value; pseudo sync goes back off.
        activity = TestHost.launch().get();
        // No signIn here: during this run the remembered account signs in silently.
        TestHost.run(100);
        choose(R.id.settings_rotation, 2, 1, R.id.settings_value_rotation, "90");
        choose(R.id.settings_scale, 0, 1, R.id.settings_value_scale, "Crop");
        choose(R.id.settings_pseudo_sync, 1, 0, R.id.settings_value_pseudo_sync, "Off");
        assertEquals(false, activity.signage.pseudoSync);
        assertEquals(90, activity.signage.rotation.intValue());
    }
}
