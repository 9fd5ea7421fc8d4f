package com.instabug.library.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Stand-in for the bug-reporting SDK's core: a confirmation dialog (framework DialogFragment). Its
 * positive answer calls the listener's dismissCloseDialog; the negative one only closes it.
 */
public class AlertDialog extends DialogFragment {
    public interface OnAlertViewsClickListener {
        void dismissCloseDialog();
    }

    private String message;
    private OnAlertViewsClickListener listener;

    public void setMessage(String message) {
        this.message = message;
    }

    public void S(String message) {
        setMessage(message);
    }

    public void setOnClickListener(OnAlertViewsClickListener listener) {
        this.listener = listener;
    }

    public void W(OnAlertViewsClickListener listener) {
        setOnClickListener(listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) listener.dismissCloseDialog();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
