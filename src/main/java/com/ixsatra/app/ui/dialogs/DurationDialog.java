/*
 * Lets the user pick a duration in minutes, using separate hours and minutes wheels inside an
 * alert dialog. The constructor splits the incoming minute count across the two pickers. The
 * positive button recombines them and passes the total to the registered listener, while the
 * negative button only closes the dialog.
 */
package com.ixsatra.app.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.ixsatra.app.R;
import com.ixsatra.app.utils.ActivityHelper;

public class DurationDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private OnDurationSetListener listener;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;

    public DurationDialog(Context context, long duration) {
        super(context, 0);

        setButton(BUTTON_POSITIVE, context.getString(R.string.button_set), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.button_close), (OnClickListener) null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_duration_picker, null);
        setView(view);

        int durationInt = (int) duration;

        hourPicker = (NumberPicker) view.findViewById(R.id.hours);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(1000);
        // Integer division splits the minutes into whole hours and a remainder; for example, 135
        // becomes 2 hours and 15 minutes.
        int hours = durationInt / 60;
        hourPicker.setValue(hours);

        minutePicker = (NumberPicker) view.findViewById(R.id.minutes);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(durationInt - (hours * 60));
    }

    public void setOnDurationSetListener(OnDurationSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a listener, the Set button just closes the dialog and the choice is dropped.
        if (listener != null){
            ActivityHelper.hideKeyboard(getContext(), hourPicker);

            int newHour = hourPicker.getValue();
            int newMinute = minutePicker.getValue();
            // Recombines the values as minutes, so 2 hours and 15 minutes reports 135.
            listener.onDurationSet(newHour*60 + newMinute);
        }
    }

    public interface OnDurationSetListener {
        void onDurationSet(long duration);
    }
}
