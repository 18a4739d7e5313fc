/*
 * Shows each NumberPicker position as the label at that index; positions outside the array throw.
 */
package app.drive.sync;

import android.widget.NumberPicker;

public final class LabelArrayFormatter implements NumberPicker.Formatter{
    public final String[] labels;

    public LabelArrayFormatter(String[] labels){
        this.labels = labels;
    }

    @Override
    public String format(int value) {
        return this.labels[value];
    }
}
