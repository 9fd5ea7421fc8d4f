/*
 * Builds a simple alert dialog whose texts come from one string-array resource, with the array's
 * id passed through the fragment arguments. Button listeners are held in fields set by the factory
 * methods. onCreateDialog reads the array by position: title, message, negative button text, an
 * optional positive text override, and neutral button text. The positive button is always present
 * and falls back to the OK string.
 */
package com.ixsatra.app.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.ArrayRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.utils.StringUtils;

public class AlertDialogFragment extends DialogFragment {

    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener neutralListener;

    /**
     * Variant with no listeners, where every button only closes the dialog.
     */
    public static AlertDialogFragment newInstance(@ArrayRes int stringArrayId) {
        return newInstanceWithListeners(stringArrayId, null, null, null);
    }

    public static AlertDialogFragment newInstanceWithListeners(@ArrayRes int stringArrayId, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener neutralListener) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("stringArrayId", stringArrayId);
        fragment.setArguments(args);
        if(positiveListener != null) fragment.positiveListener = positiveListener;
        if(negativeListener != null) fragment.negativeListener = negativeListener;
        if(neutralListener != null) fragment.neutralListener = neutralListener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        String positiveText = getString(R.string.button_ok);

        // Falls back to the application context when the fragment has no context of its own.
        if (context == null) context = FAApplication.getAppContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(getArguments() != null) {
            // Each array position maps to one part of the dialog; for example, a three-item array
            // gives a title, a message and a negative button, plus the default OK positive button
            // and no neutral button.
            int stringArrayId = getArguments().getInt("stringArrayId");
            String[] strings = getResources().getStringArray(stringArrayId);
            if(strings.length > 0) builder.setTitle(strings[0]);
            if(strings.length > 1) builder.setMessage(strings[1]);
            if(strings.length > 2) builder.setNegativeButton(strings[2], negativeListener);
            //A non-blank positive button text in the array replaces the default one
            if(strings.length > 3 && StringUtils.isNotBlank(strings[3])) {
                positiveText = strings[3];
            }
            if(strings.length > 4) builder.setNeutralButton(strings[4], neutralListener);
        }
        builder.setPositiveButton(positiveText, positiveListener);

        return builder.create();
    }
}
