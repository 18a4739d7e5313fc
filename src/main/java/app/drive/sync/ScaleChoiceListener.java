/*
 * On the dialog's confirm click, maps the picker position to a scale code, saves and applies it
 * only when it is "f" or "c", then rebuilds and reapplies the signage schedule and shows the
 * matching label. The same position indexes both scaleChoices and scaleLabels, so the two must
 * line up.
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

public final class ScaleChoiceListener implements DialogInterface.OnClickListener {
    public final ArrayList scaleChoices;
    public final SettingsNumberPicker picker;
    public final String[] scaleLabels;
    public final MainActivity activity;

    public ScaleChoiceListener(
            MainActivity activity, ArrayList scaleChoices, SettingsNumberPicker picker, String[] scaleLabels
    ) {
        this.activity = activity;
        this.scaleChoices = scaleChoices;
        this.picker = picker;
        this.scaleLabels = scaleLabels;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast assumes each entry of the raw list is a String; any other type throws
        // ClassCastException.
        String scale = (String) this.scaleChoices.get(this.picker.getValue());
        // only "f" (fit) and "c" (crop) are stored
        if (scale.matches("[fc]")) {
            SharedPreferences.Editor editor = this.activity.signage.context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
            editor.putString("default_scale", scale);
            editor.apply();
            this.activity.signage.scale = scale;
        }
        // Runs even when nothing was stored, so every confirm triggers a schedule rebuild.
        this.activity.signage.buildSchedule();
        this.activity.signage.applySchedule();
        ((TextView) this.activity.findViewById(R.id.settings_value_scale)).setText(
                this.scaleLabels[this.picker.getValue()]
        );
    }
}
