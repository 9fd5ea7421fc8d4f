/*
 * Builds the new feature request form (title, description, name, email) and keeps each field's
 * hint, accent colour and underline in step with focus and error state. Actions go to a
 * NewFeaturePresenter. initViews finds the views, wires the listeners and creates the presenter.
 * It stores the presenter in the inherited presenter field only at the end, after asking it to
 * apply the email requirement. The presenter reads values back through getTitle, getDescription,
 * getName and validateEmail. getTitle and validateEmail also paint or clear field errors and move
 * focus, so each call has visible effects. A back press goes through hasInput, so a form that has
 * text asks for confirmation before leaving.
 */
package com.instabug.featuresrequest.ui.newfeature;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.ui.FeaturesRequestActivity;
import com.instabug.featuresrequest.ui.custom.BaseFeaturesFragment;
import com.instabug.featuresrequest.ui.custom.ActionButton;
import com.instabug.featuresrequest.ui.custom.ButtonDisplayType;
import com.instabug.featuresrequest.ui.custom.CustomSnackbar;
import com.instabug.featuresrequest.utils.TextInputUtils;
import com.instabug.library.Instabug;
import com.instabug.library.InstabugCustomTextPlaceHolder;
import com.instabug.library.util.AttrResolver;
import com.instabug.library.util.KeyboardUtils;
import com.instabug.library.util.LocaleHelper;
import com.instabug.library.util.PlaceHolderUtils;
import com.instabug.library.view.AlertDialog;
import com.instabug.library.view.ViewUtils;

/**
 * The widget fields stay null until initViews assigns them from the inflated layout, and
 * findViewById can leave any of them null, so uses below are guarded.
 */
@SuppressLint("ERADICATE_FIELD_NOT_INITIALIZED")
public class NewFeatureFragment extends BaseFeaturesFragment
        implements NewFeatureContract.View,
        AlertDialog.OnAlertViewsClickListener {

    TextInputLayout titleLayout;

    private TextInputLayout descriptionLayout;

    private TextInputLayout nameLayout;

    private TextInputLayout emailLayout;

    TextInputEditText titleInput;

    private TextInputEditText descriptionInput;

    private TextInputEditText nameInput;

    TextInputEditText emailInput;

    View titleUnderline;

    private View descriptionUnderline;

    View nameUnderline;

    private View emailUnderline;

    TextView bottomHintView;

    /**
     * Built once per fragment instance and then reused. initViews keeps an existing instance, so
     * inflating the view again does not create a second dialog.
     */
    private AlertDialog closeDialog;

    private RelativeLayout rootLayout;

    private TextView positiveButton;

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        // A dialog left over from an earlier initViews call on this fragment is kept rather than
        // rebuilt.
        closeDialog = closeDialog == null ? buildCloseDialog() : closeDialog;

        rootLayout = view.findViewById(R.id.relativeLayout_new_feature);

        titleLayout = view.findViewById(R.id.input_layout_title);

        if (titleLayout != null) {
            // The trailing asterisk marks the title as required. The email hint gets the same mark
            // below, and setEmailRequired later rewrites it once the presenter reports the
            // setting.
            titleLayout.setHint(getLocalizedString(R.string.feature_requests_new_title) + "*");
        }

        descriptionLayout = view.findViewById(R.id.input_layout_description);

        nameLayout = view.findViewById(R.id.name_text_input_layout);

        emailLayout = view.findViewById(R.id.email_text_input_layout);

        if (emailLayout != null) {
            emailLayout.setHint(getLocalizedString(R.string.ib_email_label) + "*");
        }

        titleInput = view.findViewById(R.id.input_title);

        descriptionInput = view.findViewById(R.id.input_description);

        nameInput = view.findViewById(R.id.input_name);

        emailInput = view.findViewById(R.id.input_email);

        titleUnderline = view.findViewById(R.id.title_underline);

        descriptionUnderline = view.findViewById(R.id.description_underline);

        nameUnderline = view.findViewById(R.id.name_underline);

        emailUnderline = view.findViewById(R.id.email_underline);

        bottomHintView = view.findViewById(R.id.txtBottomHint);

        // The value from Instabug.l() is the starting accent for all four fields. The focus
        // handlers and setFieldError switch between it and the error colour.
        TextInputUtils.setAccentColor(titleLayout,
                Instabug.l());
        TextInputUtils.setAccentColor(descriptionLayout,
                Instabug.l());
        TextInputUtils.setAccentColor(nameLayout,
                Instabug.l());
        TextInputUtils.setAccentColor(emailLayout,
                Instabug.l());

        // The presenter is created before setupListeners runs. It is assigned to the inherited
        // presenter field only after the button is disabled and the email requirement is applied.
        NewFeaturePresenter newFeaturePresenter = new NewFeaturePresenter(this);

        setupListeners();

        // On a fresh start savedInstanceState is null and the toast is posted. When the fragment
        // is restored from saved state it is not shown again.
        if (savedInstanceState == null) {
            postAddFeatureToast();
        }

        // Found by the same label resource used in addActionButtons. It starts disabled and grey
        // until setPositiveButtonEnabled(true) is called.
        positiveButton =
                (TextView) findActionButton(R.string.feature_requests_new_positive_button);
        setPositiveButtonEnabled(false);
        newFeaturePresenter.updateEmailRequirement();
        presenter = newFeaturePresenter;
    }

    private void setupListeners() {
        // Local copies let both text watchers receive the same title and email views. The email
        // watcher may be given a null title view when the title input is missing.
        TextInputEditText titleInput = this.titleInput;

        TextInputEditText emailInput = this.emailInput;

        if (titleInput != null) {
            titleInput.setOnFocusChangeListener(this::onTitleFocusChanged);

            titleInput.addTextChangedListener(new TitleTextWatcher(this, titleInput, emailInput));
        }

        EditText descriptionInput = this.descriptionInput;

        if (descriptionInput != null) {
            descriptionInput.setOnFocusChangeListener(this::onDescriptionFocusChanged);
        }

        EditText nameInput = this.nameInput;

        if (nameInput != null) {
            nameInput.setOnFocusChangeListener(new NameFocusListener(this));
        }

        if (emailInput != null) {
            emailInput.setOnFocusChangeListener(this::onEmailFocusChanged);

            emailInput.addTextChangedListener(new EmailTextWatcher(this, titleInput, emailInput));
        }
    }

    /**
     * enabled must not be null, because it is unboxed in the test below. Enabled shows white text
     * and disabled shows darker_gray.
     */
    final void setPositiveButtonEnabled(Boolean enabled) {
        if (positiveButton != null) {
            if (enabled) {
                positiveButton.setEnabled(true);
                positiveButton.setTextColor(getResources().getColor(android.R.color.white));
            } else {
                positiveButton.setEnabled(false);
                positiveButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        }
    }

    /**
     * True only when all four inputs exist and at least one holds text. Whitespace counts as text,
     * so a title of "  " still triggers the confirmation. If any input is missing, the result is
     * false and back goes straight through.
     */
    private boolean hasInput() {
        return titleInput != null
                && descriptionInput != null
                && nameInput != null
                && emailInput != null
                && ((titleInput.getText() != null && !titleInput.getText().toString().isEmpty())
                || (descriptionInput.getText() != null && !descriptionInput.getText().toString().isEmpty())
                || (nameInput.getText() != null && !nameInput.getText().toString().isEmpty())
                || (emailInput.getText() != null && !emailInput.getText().toString().isEmpty()));
    }

    /**
     * Example: only the name field holds "Ann", so hasInput is true and the confirmation dialog
     * opens. With all fields empty, the activity's own back handling runs.
     */
    public void handleBackPress() {
        if (hasInput()) {
            showCloseDialog();
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    protected String getAppBarTitle() {
        return getLocalizedString(R.string.feature_requests_new_appbar_title);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ib_fr_new_feature_fragment;
    }

    @Override
    protected ActionButton getCloseButton() {
        return new ActionButton(R.drawable.ibg_core_ic_close, R.string.close, new CloseButtonAction(this),
                ButtonDisplayType.ICON);
    }

    @Override
    protected void addActionButtons() {
        actionButtons.add(new ActionButton(R.drawable.ibg_fr_shape_add_feat_button,
                R.string.feature_requests_new_positive_button, new PositiveButtonAction(this),
                ButtonDisplayType.TEXT));
    }

    public void showCloseDialog() {
        // Nothing happens when the dialog, activity or fragment manager is missing. The dialog is
        // shown on the activity's fragment manager under the tag "alert".
        if (closeDialog != null && getActivity() != null && getFragmentManager() != null) {
            closeDialog.show(getActivity().getFragmentManager(),
                    "alert");
        }
    }

    @Override
    public void dismissCloseDialog() {
        // Leaves the screen through the activity's back handling first, then dismisses the dialog.
        if (closeDialog != null && getActivity() != null) {
            getActivity().onBackPressed();
            closeDialog.dismiss();
        }
    }

    @Override
    public void finishSuccessfully() {
        // The cast assumes the host activity is a FeaturesRequestActivity. Any other host throws
        // ClassCastException here, and the same holds for the progress methods below.
        if (getActivity() != null) {
            ((FeaturesRequestActivity) getActivity()).onFeatureRequestAdded();
        }
    }

    @Override
    public void showProgress() {
        if (getActivity() != null) {
            ((FeaturesRequestActivity) getActivity()).showLoadingDialog();
        }
    }

    @Override
    public void dismissProgress() {
        if (getActivity() != null) {
            ((FeaturesRequestActivity) getActivity()).dismissLoadingDialog();
        }
    }

    @Override
    public void showError(int errorRes) {
    }

    @Override
    public String getEmail() {
        // Returns the raw text, untrimmed and unvalidated, or "" when the field or its text is
        // missing. validateAndSubmit uses its length to decide whether to validate.
        return emailInput != null && emailInput.getText() != null
                ? emailInput.getText().toString() : "";
    }

    @Override
    public void setEmail(String email) {
        // Filled with the value the presenter loads at construction. Without an email input the
        // value is dropped.
        if (emailInput != null) {
            emailInput.setText(email);
        }
    }

    @Override
    public void setName(String name) {
        if (nameInput != null) {
            nameInput.setText(name);
        }
    }

    @Override
    public void setEmailRequired(boolean isEmailRequired) {
        if (emailLayout != null) {
            // Only the hint changes. validateEmail does not look at the requirement; the presenter
            // decides whether to call it.
            this.emailLayout.setHint(
                    isEmailRequired ? getLocalizedString(R.string.ib_email_label) + "*"
                            : getLocalizedString(R.string.ib_email_label));
        }

    }

    @Override
    public String getDescription() {
        // Returns the description as typed. An empty or missing field gives "" rather than null,
        // so the description is never required.
        if (descriptionInput != null) {
            if (descriptionInput.getText() == null) {
                return "";
            } else {
                return descriptionInput.getText().toString();
            }
        }
        return "";
    }

    @Override
    public String getTitle() {
        // Returns null when the trimmed title is empty, and also when the title input or underline
        // is missing. Only in the blank case is the field marked with the required message and
        // focused. A title of "  " is rejected, while " Foo " is returned untrimmed.
        if (titleInput != null && titleUnderline != null) {
            if (titleInput.getText() == null || titleInput.getText().toString().trim().isEmpty()) {
                setFieldError(true, titleLayout, titleUnderline,
                        getLocalizedString(R.string.feature_requests_new_err_msg_required));
                titleInput.requestFocus();
            } else {
                setFieldError(false, titleLayout, titleUnderline, null);
                return titleInput.getText().toString();
            }
        }
        return null;
    }

    @Override
    @SuppressLint("ERADICATE_PARAMETER_NOT_NULLABLE")
    public String validateEmail() {
        // Empty, blank or pattern-failing text such as "abc" gives null after the field is marked
        // and focused. A well-formed address clears the error and is returned as typed. The result
        // is also null when any of the three email views is missing.
        if (emailInput != null && emailLayout != null && emailUnderline != null) {

            if (emailInput.getText() == null
                    || emailInput.getText().toString().trim().isEmpty()
                    || !Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()) {
                setFieldError(true, emailLayout, emailUnderline,
                        getLocalizedString(R.string.feature_request_str_add_comment_valid_email));
                emailInput.requestFocus();
            } else {
                // Clears any error set directly on the EditText, in addition to the layout error
                // cleared by setFieldError.
                emailInput.setError(null);
                setFieldError(false, emailLayout, emailUnderline, null);
                return emailInput.getText().toString();
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return nameInput != null && nameInput.getText() != null
                ? nameInput.getText().toString() : "";
    }

    @Override
    public void onClick(View v) {
        // Nothing
    }

    private AlertDialog buildCloseDialog() {
        AlertDialog closeDialog = new AlertDialog();

        closeDialog.S(getLocalizedString(R.string.feature_request_close_dialog_message));

        closeDialog.W(this);

        return closeDialog;
    }

    private void showAddFeatureToast() {
        // Returns early when the fragment is detached, because getResources and the string and
        // colour lookups below need a context.
        if (getContext() == null) return;
        View toastView;
        // The localized toast message is passed to PlaceHolderUtils.b and is also used as the
        // fallback when its result is null.
        String savedFeatureMessage = PlaceHolderUtils.b(
                InstabugCustomTextPlaceHolder.Key.FEATURES_REQUEST_ADD_FEATURE_TOAST,
                getLocalizedString(R.string.feature_requests_new_toast_message));
        if (savedFeatureMessage == null) {
            savedFeatureMessage = getLocalizedString(R.string.feature_requests_new_toast_message);
        }
        final CustomSnackbar snackbar;
        snackbar = CustomSnackbar.make(rootLayout, savedFeatureMessage, 0);
        snackbar.setActionTextColor(Color.WHITE);
        // The close icon goes on the left or the right depending on LocaleHelper.a for this
        // context.
        if (LocaleHelper.a(getContext())) {
            snackbar.setIconLeft(R.drawable.ibg_core_ic_close, 24);
        } else {
            snackbar.setIconRight(R.drawable.ibg_core_ic_close, 24);
        }

        // make is given 0, and the duration is then replaced by 3000 before showing.
        snackbar.setDuration(3000);
        toastView = snackbar.getView();
        toastView.setBackgroundColor(getResources().getColor(R.color.ib_fr_new_feature_toast_bg));
        TextView textView = toastView.findViewById(R.id.snackbar_text);
        // The snackbar is shown only when its view has a snackbar_text child. Otherwise it is
        // built but never displayed.
        if (textView != null) {
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    private void postAddFeatureToast() {
        // Posting to contentView defers the snackbar until the view's message queue runs it,
        // rather than building it in the middle of initViews.
        if (contentView == null) return;
        contentView.post(this::showAddFeatureToast);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs after super.onStop and only while still attached to an activity, passing that
        // activity to KeyboardUtils.a.
        if (getActivity() != null) {
            KeyboardUtils.a(getActivity());
        }
    }

    /**
     * On focus, the underline grows (ViewUtils.a with 2f) and takes the error colour when
     * titleLayout.isErrorEnabled() is true, or Instabug.l() otherwise. On blur it shrinks back (1f),
     * takes the themed underline colour, and the accent is reset even while an error is shown.
     */
    private void onTitleFocusChanged(View view, boolean isFocused) {

        // Without an attached context no colour can be resolved, so the call does nothing.
        if (getContext() == null) return;

        if (titleUnderline != null && titleLayout != null) {
            if (isFocused) {
                titleUnderline.getLayoutParams().height = ViewUtils.a(getContext(), 2f);
                int color;
                if (titleLayout.isErrorEnabled()) {
                    TextInputUtils.setAccentColor(titleLayout,
                            ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error));
                    color = ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error);
                } else {
                    TextInputUtils.setAccentColor(titleLayout,
                            Instabug.l());
                    color = Instabug.l();
                }
                titleUnderline.setBackgroundColor(color);
            } else {
                TextInputUtils.setAccentColor(titleLayout,
                        Instabug.l());
                titleUnderline.setBackgroundColor(AttrResolver.b(
                        getContext(), R.attr.ib_fr_add_comment_edit_text_underline_color));
                titleUnderline.getLayoutParams().height = ViewUtils.a(getContext(), 1f);
            }
            // requestLayout is needed because only the LayoutParams height was changed in place,
            // and that does not trigger a re-layout by itself.
            titleUnderline.requestLayout();
        }

    }

    /**
     * Same focus and blur pattern as the title handler. Here a missing descriptionLayout simply
     * selects the non-error branch on focus.
     */
    private void onDescriptionFocusChanged(View view, boolean isFocused) {
        if (getContext() == null) return;

        if (descriptionUnderline != null) {
            if (isFocused) {
                descriptionUnderline.getLayoutParams().height = ViewUtils.a(getContext(), 2f);
                int color;
                if (descriptionLayout != null && descriptionLayout.isErrorEnabled()) {
                    TextInputUtils.setAccentColor(descriptionLayout,
                            ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error));
                    color = ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error);
                } else {
                    TextInputUtils.setAccentColor(descriptionLayout,
                            Instabug.l());
                    color = Instabug.l();
                }
                descriptionUnderline.setBackgroundColor(color);
            } else {
                TextInputUtils.setAccentColor(descriptionLayout,
                        Instabug.l());
                descriptionUnderline.setBackgroundColor(
                        AttrResolver.b(getContext(), R.attr.ib_fr_add_comment_edit_text_underline_color));
                descriptionUnderline.getLayoutParams().height = ViewUtils.a(getContext(), 1f);
            }
            descriptionUnderline.requestLayout();
        }
    }

    /**
     * Follows the title handler's pattern. On focus it also copies the email layout's
     * error-enabled state onto the name layout. On blur the name layout is left as it is.
     */
    private void onEmailFocusChanged(View view, boolean isFocused) {
        if (getContext() == null) return;

        if (emailUnderline != null) {
            if (isFocused) {
                emailUnderline.getLayoutParams().height = ViewUtils.a(getContext(), 2f);
                int color;
                if (emailLayout != null && emailLayout.isErrorEnabled()) {
                    if (nameLayout != null) {
                        nameLayout.setErrorEnabled(true);
                    }
                    TextInputUtils.setAccentColor(emailLayout,
                            ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error));
                    color = ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error);
                } else {
                    if (nameLayout != null) {
                        nameLayout.setErrorEnabled(false);
                    }
                    TextInputUtils.setAccentColor(emailLayout,
                            Instabug.l());
                    color = Instabug.l();
                }
                emailUnderline.setBackgroundColor(color);
            } else {
                TextInputUtils.setAccentColor(emailLayout,
                        Instabug.l());
                emailUnderline.setBackgroundColor(AttrResolver.b(
                        getContext(), R.attr.ib_fr_add_comment_edit_text_underline_color));
                emailUnderline.getLayoutParams().height = ViewUtils.a(getContext(), 1f);
            }
            emailUnderline.requestLayout();
        }
    }

    /**
     * Error path: enables and sets the message, then uses the error colour for the accent and the
     * underline. Clear path: restores the Instabug.l() accent and clears the message. It then
     * picks the underline colour by focus: Instabug.l() while the edit text is focused, the themed
     * underline colour otherwise. Error display is turned off last. Example: getTitle on a
     * focused, non-blank title clears the error and leaves the focused-style underline.
     */
    final void setFieldError(boolean isError,
                             TextInputLayout layout, View underline, String message) {

        if (getContext() == null) return;

        if (layout != null && underline != null) {
            int color;
            if (isError) {
                layout.setErrorEnabled(true);
                layout.setError(message);
                TextInputUtils.setAccentColor(layout,
                        ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error));
                color = ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error);
                underline.setBackgroundColor(color);
            } else {
                TextInputUtils.setAccentColor(layout,
                        Instabug.l());
                layout.setError(null);
                if (layout.getEditText() != null && layout.getEditText().isFocused()) {
                    color = Instabug.l();
                } else {
                    color = AttrResolver.b(getContext(),
                            R.attr.ib_fr_add_comment_edit_text_underline_color);
                }
                underline.setBackgroundColor(color);
                layout.setErrorEnabled(false);
            }
        }
    }
}
