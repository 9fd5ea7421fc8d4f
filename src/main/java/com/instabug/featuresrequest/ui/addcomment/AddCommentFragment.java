/*
 * Collects a comment, plus the user's name and email, for one feature request and hands them to
 * AddCommentPresenter to post. onCreate builds the presenter and reads featureId from the
 * arguments. initViews binds the views, attaches listeners, asks the presenter to fill in the
 * stored user info and the email hint, and starts with the post button disabled. A tap on the
 * toolbar post button validates the fields, then presenter.submit calls back validateAndSubmit,
 * which builds a Comment for presenter.postComment. The presenter then drives showProgress,
 * hideProgress, and either showError or dismissWithResult. Focus listeners restyle each field's
 * underline: 2dp in the primary or error color while focused, 1dp in the theme color otherwise.
 */
package com.instabug.featuresrequest.ui.addcomment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.models.Comment;
import com.instabug.featuresrequest.settings.FeatureRequestSettings;
import com.instabug.featuresrequest.ui.FeaturesRequestActivity;
import com.instabug.featuresrequest.ui.custom.ActionButton;
import com.instabug.featuresrequest.ui.custom.BaseFeaturesFragment;
import com.instabug.featuresrequest.ui.custom.ButtonDisplayType;
import com.instabug.featuresrequest.utils.TextInputUtils;
import com.instabug.library.Instabug;
import com.instabug.library.util.AttrResolver;
import com.instabug.library.util.KeyboardUtils;
import com.instabug.library.view.ViewUtils;

@SuppressLint("ERADICATE_FIELD_NOT_INITIALIZED")
public class AddCommentFragment extends BaseFeaturesFragment implements AddCommentView {
    TextInputLayout commentLayout;
    View commentUnderline;
    private TextInputLayout nameLayout;
    private TextInputLayout emailLayout;
    private View nameUnderline;
    private View emailUnderline;
    TextInputEditText commentEditText;
    private TextInputEditText nameEditText;
    TextView emailDisclaimer;
    TextInputEditText emailEditText;
    /**
     * Created on the first showProgress call and reused for later posts.
     */
    private ProgressDialog progressDialog;
    /**
     * The toolbar post button. It stays null until initViews looks it up, and while it is null
     * setPostButtonEnabled does nothing.
     */
    private TextView postButton;
    /**
     * Read from the "featureId" argument in onCreate. It stays 0 when the fragment has no
     * arguments.
     */
    private long featureId;
    /**
     * Created in onCreate, so it must exist before initViews calls loadUserInfo and
     * refreshEmailHint.
     */
    AddCommentPresenter presenter;

    /**
     * Initialize the listeners for views used on this fragment which include
     * edit texts for comment, email and user name.
     */
    private void initListeners() {
        // These early returns chain. A missing comment field skips every listener, and a missing
        // name field also skips the email listeners and the comment text watcher attached further
        // down.
        if (commentEditText == null) return;
        commentEditText.setOnFocusChangeListener((v, hasFocus) -> onCommentFocusChanged(v, hasFocus));

        if (nameEditText == null) return;
        nameEditText.setOnFocusChangeListener((v, hasFocus) -> onNameFocusChanged(v, hasFocus));

        if (emailEditText == null) return;
        emailEditText.setOnFocusChangeListener((v, hasFocus) -> onEmailFocusChanged(v, hasFocus));

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // When email is optional, typing in the email field never changes the post button.
                if (!FeatureRequestSettings.getInstance().isEmailRequired())
                    return;
                if (emailEditText.getText() == null)
                    return;
                // Each watcher sets the button only from its own field, so the field that changed
                // last decides the state. For example, clearing a required email disables the
                // button even when a comment is present.
                setPostButtonEnabled(!charSequence.toString().isEmpty());
            }
        });

        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (commentEditText != null && commentEditText.getText() != null) {
                    // Trimming keeps the button disabled for whitespace-only input. For example, "
                    // " trims to "" and the button stays disabled.
                    setPostButtonEnabled(!charSequence.toString().trim().isEmpty());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Validates entered comment text.
     */
    private boolean validateComment() {
        View commentUnderline = this.commentUnderline;

        // Missing views or context count as invalid, which blocks submission instead of posting
        // unchecked text.
        if (getContext() == null || commentEditText == null || commentUnderline == null)
            return false;

        // Only an empty, untrimmed text fails here. A null Editable falls through as valid, and
        // validateAndSubmit then refuses to post it.
        if (commentEditText.getText() != null && TextUtils.isEmpty(commentEditText.getText().toString())) {

            // Shows the message, switches on error state and moves focus to the comment field so
            // the user sees what to fix.
            setFieldError(true, commentLayout, commentUnderline, getLocalizedString(R.string.feature_request_str_add_comment_comment_empty));
            if (commentLayout != null)
                commentLayout.requestFocus();

            commentUnderline.setBackgroundColor(
                    ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error)
            );

            return false;
        }

        // Clears any earlier error so a corrected field returns to normal styling.
        setFieldError(false, commentLayout, commentUnderline, null);
        this.commentUnderline = commentUnderline;

        return true;
    }

    /**
     * Validates email address entered by the user
     */
    final boolean validateEmail() {
        // When email is required, missing email views block submission.
        if (emailLayout == null || emailUnderline == null)
            return false;

        if (emailEditText == null || emailEditText.getText() == null) {
            return false;
        }
        if (!TextUtils.isEmpty(emailEditText.getText().toString()) && Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString()).matches()) {
            //valid email
            setFieldError(false, emailLayout, emailUnderline, null);
            return true;
        }
        setFieldError(true, emailLayout, emailUnderline, getLocalizedString(R.string.feature_request_str_add_comment_valid_email));
        // Focus moves to the email field so the error is next to the cursor.
        emailEditText.requestFocus();
        return false;
    }

    /**
     * Use this factory so that onCreate can read featureId back from the "featureId" argument.
     */
    public static AddCommentFragment newInstance(long id) {
        AddCommentFragment f = new AddCommentFragment();
        Bundle args = new Bundle();
        args.putLong("featureId", id);
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTitle() {
        return getLocalizedString(R.string.feature_request_comments);
    }

    @Override
    protected void addCustomMenuItems() {
        // The comment and, when required, the email are validated here and again in
        // validateAndSubmit, which presenter.submit calls. One tap therefore checks them twice.
        // initViews later finds this button's view through the same string resource.
        toolbarActionButtons.add(new ActionButton(-1, R.string.feature_request_str_post_comment, v -> {
            if (validateComment()) {
                if (presenter.isEmailRequired()) {
                    if (validateEmail()) {
                        presenter.submit();
                    }
                } else {
                    presenter.submit();
                }
            }
        }, ButtonDisplayType.TEXT));
    }

    @Override
    protected ActionButton getLeftButton() {
        return new ActionButton(R.drawable.ibg_core_ic_close, R.string.close, v -> getHostActivity().onBackPressed(), ButtonDisplayType.ICON);
    }

    @Override
    public void goBack() {
        if (getHostActivity() == null) {
            return;
        }
        getHostActivity().onBackPressed();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ib_fr_add_comment_fragment;
    }

    /**
     * Set an error/ non error state for the view passed as a parameter
     */
    final void setFieldError(boolean isError, TextInputLayout layout, View underline, String msg) {
        if (getContext() == null) {
            return;
        }

        if (layout != null) {
            if (isError) {
                // The focus listeners read the error-enabled flag to decide whether to keep the
                // error color, so it is turned on here and off at the end of the else branch.
                layout.setErrorEnabled(true);
                layout.setError(msg);
                TextInputUtils.applyColor(layout,
                        ContextCompat
                                .getColor(
                                        getContext(),
                                        R.color.ib_fr_add_comment_error
                                )
                );

                underline.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error));
            } else {
                TextInputUtils.applyColor(layout, Instabug.getPrimaryColor());
                layout.setError(null);
                int underlineColor;
                // A cleared field uses the same colors as the focus listeners: primary while its
                // edit text has focus, the theme underline color otherwise.
                if (layout.getEditText() != null && layout.getEditText().isFocused()) {
                    underlineColor = Instabug.getPrimaryColor();
                } else {
                    underlineColor = AttrResolver.resolveAttributeColor(getContext(), R.attr.ib_fr_add_comment_edit_text_underline_color);
                }

                underline.setBackgroundColor(underlineColor);
                layout.setErrorEnabled(false);
            }
        }
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        commentLayout = view.findViewById(R.id.feature_request_comment_text_input_layout);
        nameLayout = view.findViewById(R.id.feature_request_name_text_input_layout);
        emailLayout = view.findViewById(R.id.feature_request_email_text_input_layout);
        commentEditText = view.findViewById(R.id.feature_request_comment_edittext_layout);
        if (commentLayout != null) {
            // The asterisk marks the comment as a required field.
            commentLayout.setHint(getLocalizedString(R.string.add_feature) + "*");
        }
        nameEditText = view.findViewById(R.id.feature_request_name_edittext_layout);
        emailEditText = view.findViewById(R.id.feature_request_email_edittext_layout);
        commentUnderline = view.findViewById(R.id.feature_requests_comment_text_underline);
        nameUnderline = view.findViewById(R.id.feature_requests_name_text_underline);
        emailUnderline = view.findViewById(R.id.feature_requests_email_text_underline);
        emailDisclaimer = view.findViewById(R.id.feature_request_email_disclaimer);
        TextInputUtils.applyColor(commentLayout, Instabug.getPrimaryColor());
        TextInputUtils.applyColor(nameLayout, Instabug.getPrimaryColor());
        TextInputUtils.applyColor(emailLayout, Instabug.getPrimaryColor());
        // Called only after every view is found, because the listeners read the edit text and
        // underline fields.
        initListeners();
        // The name and email are read in the background and set later on the main thread. When
        // email is required, a prefilled email goes through the email watcher and can enable the
        // post button after the disabling call below.
        presenter.loadUserInfo();
        presenter.refreshEmailHint();
        // Finds the button by the same string id that addCustomMenuItems gave the post action.
        postButton = (TextView) getToolbarActionView(R.string.feature_request_str_post_comment);
        // Posting starts disabled until a text watcher sees non-empty input.
        setPostButtonEnabled(false);
    }

    /**
     * On comment edittext focused changed
     */
    private void onCommentFocusChanged(View v, boolean hasFocus) {
        // Reads the fields into locals once, so each branch below uses the same references.
        View underline = commentUnderline;
        TextInputLayout commentLayout = this.commentLayout;

        if (getContext() == null || underline == null) {
            return;
        }

        if (hasFocus) {
            underline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 2f);
            int color;
            // Change the layout and underline color
            if (commentLayout != null && commentLayout.isErrorEnabled()) {
                TextInputUtils.applyColor(commentLayout,
                        ContextCompat
                                .getColor(
                                        getContext(),
                                        R.color.ib_fr_add_comment_error
                                )
                );

                color = ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error);
            } else {
                TextInputUtils.applyColor(commentLayout, Instabug.getPrimaryColor());
                color = Instabug.getPrimaryColor();
            }

            underline.setBackgroundColor(color);
        } else {
            TextInputUtils.applyColor(commentLayout,
                    Instabug.getPrimaryColor());

            // On blur the underline goes back to the theme color and the 1dp height.
            underline.setBackgroundColor(
                    AttrResolver.resolveAttributeColor
                            (getContext(), R.attr.ib_fr_add_comment_edit_text_underline_color)
            );
            underline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 1f);
        }

        // The height was changed through the layout params directly, so a relayout is needed for
        // the new height to appear.
        underline.requestLayout();
        this.commentUnderline = underline;
        this.commentLayout = commentLayout;
    }

    /**
     * On name edittext focused changed
     */
    private void onNameFocusChanged(View v, boolean hasFocus) {
        // Works like the comment handler, but the name field has no error coloring, so focus only
        // switches between the primary color and the theme color.
        View underline = nameUnderline;
        if (getContext() == null || underline == null) {
            return;
        }

        if (hasFocus) {
            // Change underline height and color
            underline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 2f);
            underline.setBackgroundColor(
                    Instabug.getPrimaryColor());
        } else {
            underline.setBackgroundColor(
                    AttrResolver
                            .resolveAttributeColor(getContext(), R.attr.ib_fr_add_comment_edit_text_underline_color)
            );

            underline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 1f);
        }

        underline.requestLayout();
        this.nameUnderline = underline;
    }

    /**
     * On email edittext focused changed
     */
    private void onEmailFocusChanged(View v, boolean hasFocus) {
        View underline = emailUnderline;

        // nameLayout is checked too, because both branches below update it.
        if (getContext() == null || underline == null || emailLayout == null || nameLayout == null) {
            return;
        }

        if (hasFocus) {
            // Change layout and underline color respectively
            underline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 2f);
            int color;

            // An email field that is already in error keeps the error color while focused.
            if (emailLayout.isErrorEnabled()) {
                nameLayout.setErrorEnabled(true);
                TextInputUtils.applyColor(emailLayout, ContextCompat
                        .getColor(getContext(), R.color.ib_fr_add_comment_error));
                color = ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error);
            } else {
                nameLayout.setErrorEnabled(false);
                TextInputUtils.applyColor(emailLayout,
                        Instabug.getPrimaryColor());
                color = Instabug.getPrimaryColor();
            }

            underline.setBackgroundColor(color);
        } else {
            TextInputUtils.applyColor(emailLayout, Instabug.getPrimaryColor());
            underline.setBackgroundColor(
                    AttrResolver
                            .resolveAttributeColor(getContext(), R.attr.ib_fr_add_comment_edit_text_underline_color)
            );

            underline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 1f);
        }

        // The height changed through the layout params, so a relayout is needed for it to show.
        underline.requestLayout();
        this.emailUnderline = underline;
    }

    @Override
    public void showError() {
        if (getHostActivity() == null) {
            return;
        }

        Toast.makeText(getHostActivity(), R.string.feature_request_str_add_comment_error, Toast.LENGTH_LONG).show();
    }

    @Override
    @SuppressLint("ERADICATE_PARAMETER_NOT_NULLABLE")
    public void showProgress() {
        // A dialog that is already showing is left as it is, so repeated calls never stack
        // dialogs.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                return;
            }
        } else if (getHostActivity() != null) {
            progressDialog = new ProgressDialog(getHostActivity());
            // Not cancelable, so the user cannot dismiss it while the post is in flight.
            // hideProgress is what closes it.
            progressDialog.setCancelable(false  );
            progressDialog.setMessage(getLocalizedString(R.string.feature_request_str_adding_your_comment));

            ProgressBar progressBar = new ProgressBar(getHostActivity(), null, android.R.attr.progressBarStyle);
            // Borrows the indeterminate drawable from a spare ProgressBar and tints it with the
            // primary color using MULTIPLY.
            progressBar.getIndeterminateDrawable().setColorFilter(Instabug.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
            progressDialog.setIndeterminateDrawable(progressBar.getIndeterminateDrawable());
        } else {
            return;
        }

        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }


    @Override
    public void dismissWithResult() {
        if (getHostActivity() == null) {
            return;
        }

        // Only a FeaturesRequestActivity host is told that a comment was added and navigated back.
        // With any other host, nothing happens.
        if (getHostActivity() instanceof FeaturesRequestActivity) {
            ((FeaturesRequestActivity) getHostActivity()).notifyCommentAdded();

            getHostActivity().onBackPressed();
        }
    }

    @Override
    public String getName() {
        // Returns "" when the field is missing. postComment saves these values as the user's name
        // and email before posting.
        if (nameEditText != null && nameEditText.getText() != null) {
            return nameEditText.getText().toString();
        }

        return "";
    }

    @Override
    public String getEmail() {
        if (emailEditText != null && emailEditText.getText() != null) {
            return emailEditText.getText().toString();
        }

        return "";
    }

    @Override
    public void validateAndSubmit() {
        // presenter.submit calls this method. Failed validation stops it before anything is
        // posted.
        if (!validateComment()) return;

        if (presenter.isEmailRequired()) {
            if (!validateEmail()) return;
        }

        // If any field or its text is missing, nothing is posted and no progress is shown.
        if (commentEditText != null && nameEditText != null && emailEditText != null) {
            if (commentEditText.getText() != null && nameEditText.getText() != null && emailEditText.getText() != null) {
                // featureId comes from the fragment arguments and is 0 when they were absent.
                presenter.postComment(new Comment(featureId, commentEditText.getText().toString(), nameEditText.getText().toString(), emailEditText.getText().toString()));
            }
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void setEmail(String email) {
        if (emailEditText != null) {
            emailEditText.setText(email);
        }
    }

    @Override
    public void setEmailRequired(boolean required) {
        // Required email gets an asterisk in its hint, the same marker used on the comment hint.
        if (emailLayout == null) return;
        // mark the hint as required when needed
        emailLayout.setHint(required ?
                getLocalizedString(R.string.ib_email_label) + "*" : getLocalizedString(R.string.ib_email_label));
    }

    @Override
    public void setName(String name) {
        if (nameEditText != null) {
            nameEditText.setText(name);
        }
    }

    /**
     * Enabled means white text and disabled means darker gray. A null argument would throw when it
     * is unboxed.
     */
    final void setPostButtonEnabled(Boolean isEnabled) {
        if (postButton != null) {
            if (isEnabled) {
                postButton.setEnabled(true);
                postButton.setTextColor(getResources().getColor(android.R.color.white));
            } else {
                postButton.setEnabled(false);
                postButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is made here, before initViews runs, because initViews calls it.
        presenter = new AddCommentPresenter(this);
        if (getArguments() != null)
            featureId = getArguments().getLong("featureId");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard when the fragment stops, so it does not stay open over the next
        // screen.
        if (getHostActivity() != null)
            KeyboardUtils.hide(getHostActivity());
    }
}
