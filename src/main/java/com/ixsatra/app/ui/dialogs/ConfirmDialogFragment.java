/*
 * Shows an OK/Cancel confirmation whose title and message are the first two items of a string
 * array, passed by resource id in the arguments. Each button reports back to a
 * ConfirmDialogListener and passes the fragment itself. The listener is either set directly or
 * taken from the host context when the fragment attaches.
 */
package com.ixsatra.app.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.ArrayRes;
import androidx.fragment.app.DialogFragment;

import com.ixsatra.app.R;

public class ConfirmDialogFragment extends DialogFragment {

    ConfirmDialogListener listener;

    public static ConfirmDialogFragment newInstance(@ArrayRes int stringArrayId) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("stringArrayId", stringArrayId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host context that implements the listener replaces any listener set earlier.
            // Otherwise the cast fails and the existing listener is kept, so calling setListener
            // after attaching is what overrides the host.
            listener = (ConfirmDialogListener) context;
        } catch (ClassCastException ignore) {}
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int stringArrayId = getArguments().getInt("stringArrayId");
        String[] strings = getResources().getStringArray(stringArrayId);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if(strings.length > 0) builder.setTitle(strings[0]);
        if(strings.length > 1) builder.setMessage(strings[1]);
        // Button labels are fixed resources, and any array items past the second are ignored.
        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirmed(ConfirmDialogFragment.this);
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancelled(ConfirmDialogFragment.this);
            }
        });
        return builder.create();
    }

    public interface ConfirmDialogListener {
        void onConfirmed(DialogFragment dialog);
        void onCancelled(DialogFragment dialog);
    }
}
