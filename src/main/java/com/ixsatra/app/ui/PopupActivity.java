/*
 * Shows a dialog built from the host activity's intent and reports the pressed button by setting
 * the activity result to RESULT_OK with that same intent plus an action flag. The error_strings
 * array supplies title, message and button labels, and its length picks which buttons appear;
 * icon_id gives the icon. PopupFragment builds the dialog in onCreateDialog by calling
 * configureBuilder and then configureDialog, so subclasses can extend either step, and
 * createDialogFragment supplies that fragment.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.ui.foundation.AlertDialogActivity;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.StringUtils;

/**
 * A simple dialog activity whose buttons report the chosen action as its result.
 */
public class PopupActivity extends AlertDialogActivity {
    /**
     * The result positive action key.
     */
    public static final String ALERT_POSITIVE_ACTION = "alert_positive_action";
    /**
     * The argument message array key.
     */
    public static final String ERROR_STRINGS = "error_strings";
    /**
     * The argument resource id for icon key.
     */
    public static final String ICON_ID = "icon_id";
    /**
     * The result neutral action key.
     */
    public static final String NEUTRAL_ACTION = "neutral_action";

    /**
     * Reads its settings from the host activity's intent rather than from fragment arguments, and
     * writes the result flags into that same intent object.
     */
    public static class PopupFragment extends AlertDialogFragment {
        /**
         * An exception which is raised when a dialog button click event occurs, but there is
         * no parent activity for it.
         */
        public static class OnClickActivityMissingException extends Exception {
            public OnClickActivityMissingException(String message) {
                super(message);
            }
        }

        /**
         * Positive stores true and negative stores false under ALERT_POSITIVE_ACTION; neutral sets
         * NEUTRAL_ACTION instead and leaves ALERT_POSITIVE_ACTION as it was. Subclasses override
         * these to add result data.
         */
        protected void putPositiveAction(final Intent intent) {
            intent.putExtra(ALERT_POSITIVE_ACTION, true);
        }

        protected void putNegativeAction(final Intent intent) {
            intent.putExtra(ALERT_POSITIVE_ACTION, false);
        }

        protected void putNeutralAction(final Intent intent) {
            intent.putExtra(NEUTRAL_ACTION, true);
        }

        protected AlertDialog.Builder configureBuilder(final AlertDialog.Builder builder, final Intent intent) {
            // Indices 0 and 1 are read before any length check, so the array must hold at least
            // two entries; a blank entry leaves the title or message unset. The icon id defaults
            // to 0 when the extra is absent.
            String[] strings = intent.getStringArrayExtra(ERROR_STRINGS);
            if(!StringUtils.isBlank(strings[0]))
                builder.setTitle(strings[0]);
            if(!StringUtils.isBlank(strings[1]))
                builder.setMessage(strings[1]);
            builder.setIcon(intent.getIntExtra(ICON_ID, 0));

            // Each listener marks the intent, then hands that same intent to the parent's
            // setResult. With no parent activity the click is recorded with a timestamp key and a
            // logged exception instead.
            DialogInterface.OnClickListener positiveActionKeyListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    putPositiveAction(intent);

                    Activity parent = getActivity();
                    if(parent != null) {
                        parent.setResult(RESULT_OK, intent);
                    } else {
                        CrashReporting.recordKey("PopupFragment__onclick_ts", System.currentTimeMillis()+"");
                        CrashReporting.logException(new OnClickActivityMissingException("Positive action click misses its parent activity!"));
                    }
                    // The dialog is dismissed whether or not a parent activity was found.
                    dismiss();
                }
            };
            DialogInterface.OnClickListener negativeActionKeyListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    putNegativeAction(intent);

                    Activity parent = getActivity();
                    if(parent != null) {
                        parent.setResult(RESULT_OK, intent);
                    } else {
                        CrashReporting.recordKey("PopupFragment__onclick_ts", System.currentTimeMillis()+"");
                        CrashReporting.logException(new OnClickActivityMissingException("Negative action click misses its parent activity!"));
                    }
                    dismiss();
                }
            };

            DialogInterface.OnClickListener neutralActionKeyListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    // Sets NEUTRAL_ACTION on the shared intent and reports it the same way as the
                    // other buttons.
                    putNeutralAction(intent);

                    Activity parent = getActivity();
                    if(parent != null) {
                        parent.setResult(RESULT_OK, intent);
                    } else {
                        CrashReporting.recordKey("PopupFragment__onclick_ts", System.currentTimeMillis()+"");
                        CrashReporting.logException(new OnClickActivityMissingException("Negative action click misses its parent activity!"));
                    }
                }
            };

            // Labels follow the array after title and message. For example, {"Title", "Msg",
            // "Cancel", "Save"} has length 4, so "Save" is the positive and "Cancel" the negative
            // button. With length 5, index 3 labels the positive, index 2 the neutral slot and
            // index 4 the negative slot. Any other length, including 2, gives a single OK button.
            switch (strings.length) {
                case 3: // positive key only
                    builder.setPositiveButton(strings[2], positiveActionKeyListener);
                    break;
                case 4: // positive and negative keys
                    builder.setPositiveButton(strings[3], positiveActionKeyListener);
                    builder.setNegativeButton(strings[2], negativeActionKeyListener);
                    break;
                case 5: // positive, neutral and negative keys
                    builder.setPositiveButton(strings[3], positiveActionKeyListener);
                    builder.setNeutralButton(strings[2], negativeActionKeyListener);
                    builder.setNegativeButton(strings[4], neutralActionKeyListener);
                    break;
                default: // positive key only
                    builder.setPositiveButton(android.R.string.ok, positiveActionKeyListener);
                    break;
            }

            return builder;
        }

        /**
         * Hook for subclasses; the base version returns the dialog unchanged.
         */
        protected Dialog configureDialog(final Dialog dialog, final Intent intent) {
            return dialog;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // Attach and detach times are recorded as crash keys next to the click time, so crash
            // reports carry all three.
            CrashReporting.recordKey("PopupFragment__attach_ts", System.currentTimeMillis()+"");
        }

        @Override
        public void onDetach() {
            super.onDetach();

            CrashReporting.recordKey("PopupFragment__detach_ts", System.currentTimeMillis()+"");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The fragment must be attached here, since the activity's intent is read without a
            // null check.
            Activity activity = getActivity();
            Intent intent = activity.getIntent();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder = configureBuilder(builder, intent);

            return configureDialog(builder.create(), intent);
        }
    }

    /**
     * Supplies the fragment the host activity shows.
     */
    @Override
    protected AlertDialogFragment createDialogFragment() {
        return new PopupFragment();
    }
}
