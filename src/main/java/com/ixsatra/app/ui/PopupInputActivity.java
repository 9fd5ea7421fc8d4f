/*
 * Extends the popup dialog with one text field whose initial text, input type, hint, empty-input
 * rule and decimal filter come from the host intent's extras. Pressing the positive button adds
 * the field's text to the result under input_text. PopupInputFragment puts the field into the
 * builder before the base class adds title and buttons, opens the keyboard shortly after, and in
 * configureDialog wires the empty check and the filter; the keyboard is hidden again on detach.
 */
package com.ixsatra.app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.DecimalInputFilter;
import com.ixsatra.app.utils.StringUtils;

/**
 * A dialog activity which allows to enter a value.
 */
public class PopupInputActivity extends PopupActivity {
    /**
     * The argument initial text key.
     */
    public static final String INPUT_INITIAL_TEXT = "input_initial_text";
    /**
     * The argument input type key.
     */
    public static final String INPUT_TYPE = "input_type";
    /**
     * The argument input hint key.
     */
    public static final String INPUT_HINT = "input_hint";
    /**
     * The argument deny empty key.
     */
    public static final String INPUT_DENY_EMPTY = "input_deny_empty";
    /**
     * The key of the result input text intent.
     */
    public static final String INPUT_TEXT = "input_text";
    /**
     * The key indicating whether a decimal filter shall be set or not.
     */
    public static final String INPUT_SET_DECIMAL_FILTER = "input_set_decimal_filter";

    public static class PopupInputFragment extends PopupFragment {
        /**
         * Created on the first configureBuilder call and reused if the dialog is rebuilt by the
         * same fragment.
         */
        private EditText editText;

        @Override
        protected void putPositiveAction(final Intent intent) {
            // The text is read at click time and only the positive button adds it; negative and
            // neutral results carry no text.
            super.putPositiveAction(intent);
            intent.putExtra(INPUT_TEXT, editText.getText().toString());
        }

        @Override
        protected AlertDialog.Builder configureBuilder(final AlertDialog.Builder builder, final Intent intent) {
            if (editText == null) {
                editText = new EditText(getActivity());
                editText.setId(-2);
                // Selecting all on focus lets typing replace the initial text at once.
                editText.setSelectAllOnFocus(true);
            }

            final String initialText = intent.getStringExtra(INPUT_INITIAL_TEXT);
            // A missing initial text leaves the field empty.
            editText.setText(initialText);

            // The input type is changed only when the extra is present, so the field otherwise
            // keeps its default.
            if (intent.hasExtra(INPUT_TYPE)) {
                int type = intent.getIntExtra(INPUT_TYPE, 0);
                editText.setInputType(type);
            }

            if (intent.hasExtra(INPUT_HINT)) {
                // The hint may be a String or a string resource id given as Integer; any other
                // type is ignored.
                Object hint = intent.getExtras().get(INPUT_HINT);

                if (hint instanceof String) {
                    String text = intent.getStringExtra(INPUT_HINT);
                    editText.setHint(text);
                } else if (hint instanceof Integer) {
                    int resId = intent.getIntExtra(INPUT_HINT, 0);
                    editText.setHint(resId);
                }
            }

            builder.setView(editText);

            // open the keyboard
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            }, 50);
            // The base class runs last, adding title, message, icon and buttons to the builder
            // that already holds the field.
            return super.configureBuilder(builder, intent);
        }

        @Override
        protected Dialog configureDialog(final Dialog dialog, final Intent intent) {
            super.configureDialog(dialog, intent);

            // A touch outside the dialog does not cancel it.
            dialog.setCanceledOnTouchOutside(false);
            final String initialText = intent.getStringExtra(INPUT_INITIAL_TEXT);

            boolean denyEmpty = intent.getBooleanExtra(INPUT_DENY_EMPTY, false);
            boolean setDecimalFilter = intent.getBooleanExtra(INPUT_SET_DECIMAL_FILTER, false);

            // The positive button starts enabled only if the initial text is not blank, then
            // follows each edit: with initial text "" it stays disabled until the user types, for
            // example, "5", and turns off again once the field is cleared.
            if (denyEmpty) {
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        ((AlertDialog)getDialog())
                                .getButton(AlertDialog.BUTTON_POSITIVE)
                                .setEnabled(!StringUtils.isBlank(initialText));
                    }
                });

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        ((AlertDialog)getDialog())
                                .getButton(AlertDialog.BUTTON_POSITIVE)
                                .setEnabled(!StringUtils.isBlankSequence(s));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }

            if (setDecimalFilter) {
                // setFilters replaces any filters the field already had with the single decimal
                // filter.
                editText.setFilters(new InputFilter[] { new DecimalInputFilter(editText) });
            }

            return dialog;
        }

        @Override
        public void onDetach() {
            // The keyboard is hidden before the base detach while the activity can still be
            // reached.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ActivityHelper.hideKeyboard(activity, editText);
            }
            super.onDetach();
        }
    }

    /**
     * Supplies the input fragment in place of the plain popup fragment.
     */
    @Override
    protected AlertDialogFragment createDialogFragment() {
        return new PopupInputFragment();
    }
}
