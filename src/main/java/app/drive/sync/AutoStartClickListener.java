/*
 * Applies the auto-start choice from a settings dialog. When the button is pressed, picker index 0
 * turns auto-start off and any other index turns it on, and the label at that index in values is
 * shown on the settings screen.
 */
package app.drive.sync;

import android.content.DialogInterface;
import android.widget.TextView;

import jp.hapicom.cloudsignage.MainActivity;
import jp.hapicom.cloudsignage.R;
import ui.widget.picker.SettingsNumberPicker;

public final class AutoStartClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final SettingsNumberPicker picker;
    public final String[] values;
    public AutoStartClickListener(MainActivity activity, SettingsNumberPicker np, String[] values) {
        this.activity = activity;
        this.picker = np;
        this.values = values;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // setAutoStart saves the choice to preferences as well as to the manager.
        if (this.picker.getValue() == 0) {
            this.activity.signage.setAutoStart(false);
        } else {
            this.activity.signage.setAutoStart(true);
        }
        // Display value
        TextView valueText = this.activity.findViewById(R.id.settings_value_auto_start);
        // values needs an entry for every picker index, or this index throws.
        valueText.setText(this.values[this.picker.getValue()]);
    }
}
