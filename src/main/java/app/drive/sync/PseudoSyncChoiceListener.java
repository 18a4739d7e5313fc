/*
 * On the dialog's confirm click, turns pseudo sync on for any nonzero picker position and shows
 * the label for that position in the settings screen.
 */
package app.drive.sync;

import android.content.DialogInterface;
import android.widget.TextView;

import jp.hapicom.cloudsignage.MainActivity;
import jp.hapicom.cloudsignage.R;
import ui.widget.picker.SettingsNumberPicker;

public final class PseudoSyncChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final SettingsNumberPicker picker;
    public final String[] syncLabels;

    public PseudoSyncChoiceListener(MainActivity activity, SettingsNumberPicker picker, String[] syncLabels) {
        this.activity = activity;
        this.picker = picker;
        this.syncLabels = syncLabels;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // the first choice turns pseudo sync off
        boolean enabled = this.picker.getValue() != 0;
        // The picker position is also an index into syncLabels below, so the picker's range must
        // match that array's length.
        this.activity.signage.setPseudoSync(enabled);
        ((TextView) this.activity.findViewById(R.id.settings_value_pseudo_sync)).setText(
                this.syncLabels[this.picker.getValue()]
        );
    }
}
