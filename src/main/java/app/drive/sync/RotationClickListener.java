/*
 * Applies a rotation chosen in a settings dialog. The picker index selects a value from
 * rotationValues, right angles are saved to preferences and the manager, the playlist is rebuilt
 * and applied at once, and the chosen value is shown on the settings screen.
 */
package app.drive.sync;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.ArrayList;

import jp.hapicom.cloudsignage.MainActivity;
import jp.hapicom.cloudsignage.R;
import ui.widget.picker.SettingsNumberPicker;

public final class RotationClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ArrayList<Integer> rotationValues;
    public final SettingsNumberPicker picker;
    public RotationClickListener(MainActivity activity, ArrayList<Integer> rotationValues, SettingsNumberPicker np) {
        this.activity = activity;
        this.rotationValues = rotationValues;
        this.picker = np;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set Rotation (only right angles are stored)
        DriveSignageManager signage = this.activity.signage;
        int rotation = this.rotationValues.get(this.picker.getValue());
        // Any other value, for example 45, leaves the stored rotation as it was, though the label
        // below still shows it.
        if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
            SharedPreferences.Editor e = signage.context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
            e.putInt("default_rotation", rotation);
            e.apply();
            signage.rotation = rotation;
        }
        // Runs whether or not anything was stored. Applying also clears scheduleReady and deletes
        // any files in filesToDelete.
        this.activity.signage.buildSchedule();
        this.activity.signage.applySchedule();
        // Display value
        TextView valueText = this.activity.findViewById(R.id.settings_value_rotation);
        valueText.setText(String.valueOf(this.rotationValues.get(this.picker.getValue())));
    }
}
