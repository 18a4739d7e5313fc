package app.drive.sync;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;

import jp.hapicom.cloudsignage.MainActivity;
import jp.hapicom.cloudsignage.R;
import ui.widget.picker.SettingsNumberPicker;

/**
 * Dialog confirm handler for the rotation setting.
 */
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
        final MainActivity mainActivity = this.activity;
        final ArrayList<Integer> rotationValues = this.rotationValues;
        final NumberPicker np = this.picker;

        // Set Rotation (only right angles are stored)
        DriveSignageManager signage = mainActivity.signage;
        int rotation = rotationValues.get(np.getValue());
        // Only right angles are saved to "default_rotation" and applied. Any other list value is
        // ignored here, but it is still shown as the label.
        if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
            SharedPreferences.Editor e = signage.context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
            e.putInt("default_rotation", rotation);
            e.apply();
            signage.rotation = rotation;
        }
        // The schedule is rebuilt and applied at once, whatever the value of scheduleLocked.
        mainActivity.signage.buildSchedule();
        mainActivity.signage.applySchedule();
        // Display value
        TextView valueText = (TextView)mainActivity.findViewById(R.id.settings_value_rotation);
        valueText.setText(String.valueOf(rotationValues.get(np.getValue())));
    }
}
