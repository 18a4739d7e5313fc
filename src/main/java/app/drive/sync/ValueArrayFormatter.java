/*
 * Formats each NumberPicker position as the string at that index of values; positions beyond the
 * array throw.
 */
package app.drive.sync;

import android.widget.NumberPicker;

public final class ValueArrayFormatter implements NumberPicker.Formatter {
    public final String[] values;

    public ValueArrayFormatter(String[] values){
        this.values = values;
    }

    @Override
    public String format(int value) {
        return this.values[value];
    }
}
