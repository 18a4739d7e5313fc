/*
 * A plain NumberPicker, built in code for the settings dialogs, that adds no behaviour.
 */
package ui.widget.picker;

import android.content.Context;
import android.widget.NumberPicker;

/**
 * The picker shown in the settings dialogs.
 */
public class SettingsNumberPicker extends NumberPicker {
    public SettingsNumberPicker(Context context) {
        super(context);
    }
}
