package app.drive.sync;

import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TextView;

import jp.hapicom.cloudsignage.MainActivity;
import jp.hapicom.cloudsignage.R;
import ui.widget.picker.SettingsNumberPicker;

/**
 * Dialog confirm handler for the auto-start setting.
 */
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
        final MainActivity mainActivity = this.activity;
        final NumberPicker np = this.picker;
        final String[] values = this.values;

        // Picker index 0 means off. Any other index means on.
        if (np.getValue() == 0) {
            mainActivity.signage.setAutoStart(false);
        } else {
            mainActivity.signage.setAutoStart(true);
        }
        // Display value
        TextView valueText = (TextView)mainActivity.findViewById(R.id.settings_value_auto_start);
        // The picker index also selects the label, so values needs an entry for every picker
        // position.
        valueText.setText(values[np.getValue()]);
    }
}
