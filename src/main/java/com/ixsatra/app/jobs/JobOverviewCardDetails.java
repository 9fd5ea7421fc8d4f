/*
 * Fills the job details card from the shared Selected.selectedJob. It shows a header with the job
 * id, the work state and, for quotes, the quote state, plus a status icon, the start time and the
 * description. It also shows whether the pre-work and completion signatures were captured, the
 * configurable field rows, and a count of custom fields not already shown. As in the other
 * overview cards, the constructor inflates the layout, attaches the inherited click listener to
 * the whole card and calls bindData. When no job is selected, bindData changes nothing, so the
 * views keep what they showed before.
 */
package com.ixsatra.app.jobs;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.models.ConfigurableField;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.JobUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.UIUtils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

import hirondelle.date4j.DateTime;

public final class JobOverviewCardDetails extends JobOverviewCardBase {
    public JobOverviewCardDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @Override
    public JobOverviewCardBase.CardId getCardId() {
        return JobOverviewCardBase.CardId.CARD_DETAILS;
    }

    public void initView(Context context) {
        setCardView(RelativeLayout.inflate(context, R.layout.job_overview_card_details, this));
        final View viewCardView = getCardView();
        if (viewCardView != null) {
            viewCardView.setOnClickListener(getOnClickListener());
        }
        bindData();
    }

    public void bindData() {
        if (Selected.selectedJob != null) {
            // The default state 1 maps to the not-started label below.
            int jobState = 1;
            if (Selected.selectedJob != null) {
                jobState = Selected.selectedJob.getState();
            }
            final boolean hasPrimaryMemberValue = JobUtils.instance.hasPrimaryMember(Selected.selectedJob);
            final View viewCardView = getCardView();
            TextView labelState = viewCardView != null ? (TextView) viewCardView.findViewById(R.id.label_job_state) : null;
            if (labelState != null) {
                final String jobId = Selected.selectedJob != null ? Selected.selectedJob.getJobId() : null;
                final String labelFormat = Selected.selectedJob != null && Selected.selectedJob.isQuote() ? getResources().getString(R.string.quote_overview_label_format) : getResources().getString(R.string.job_overview_state);
                String stateLabel;
                // States 1 to 4 map to not started, paused, started and completed. Any other
                // value, for example 7, also shows not started. The same jobState also picks the
                // status icon.
                switch (jobState) {
                    case 1:
                        stateLabel = getContext().getString(R.string.job_state_not_started_label);
                        break;
                    case 2:
                        stateLabel = getContext().getString(R.string.job_state_paused_label);
                        break;
                    case 3:
                        stateLabel = getContext().getString(R.string.job_state_started_label);
                        break;
                    case 4:
                        stateLabel = getContext().getString(R.string.job_state_completed_label);
                        break;
                    default:
                        stateLabel = getContext().getString(R.string.job_state_not_started_label);
                }
                final Context viewContext = FAApplication.getAppContext();
                String quoteState = "";
                // Quote states 0, 1 and 2 map to pending, accepted and rejected, read through the
                // application context. A null or any other value leaves quoteState empty, so the
                // quote header's third argument is an empty string.
                if (Selected.selectedJob != null && Selected.selectedJob.isQuote()) {
                    final Integer state = Selected.selectedJob != null ? Selected.selectedJob.getQuoteState() : null;
                    if (state != null && state == 0) {
                        quoteState = viewContext.getString(R.string.quote_state_pending);
                    } else if (state != null && state == 1) {
                        quoteState = viewContext.getString(R.string.quote_state_accepted);
                    } else if (state != null && state == 2) {
                        quoteState = viewContext.getString(R.string.quote_state_rejected);
                    }
                }
                String labelText = "";
                // Quotes pass three arguments to the quote format and regular jobs pass two to the
                // job state format. A format with more placeholders than arguments throws
                // MissingFormatArgumentException.
                if (Selected.selectedJob != null && Selected.selectedJob.isQuote()) {
                    final Object[] value = {jobId, stateLabel, quoteState};
                    labelText = String.format(labelFormat, value);
                } else {
                    final Object[] value = {jobId, stateLabel};
                    labelText = String.format(labelFormat, value);
                }
                labelState.setText(labelText);
            }
            final View viewCardView2 = getCardView();
            ImageView iconJobState = viewCardView2 != null ? (ImageView) viewCardView2.findViewById(R.id.icon_job_state) : null;
            if (iconJobState != null) {
                Context context = getContext();
                // The application context replaces a null getContext before being handed to
                // getStatusIcon.
                if (context == null) {
                    context = FAApplication.getAppContext();
                }
                iconJobState.setImageDrawable(JobUtils.instance.getStatusIcon(context, jobState, hasPrimaryMemberValue));
            }
            final View viewCardView3 = getCardView();
            TextView labelSchedule = viewCardView3 != null ? (TextView) viewCardView3.findViewById(R.id.label_schedule) : null;
            if (labelSchedule != null) {
                final long jobStartTime = Selected.selectedJob != null ? Selected.selectedJob.getStartedDatetime() : 0L;
                // getStartedDatetime is treated as seconds and multiplied by 1000 to give the
                // millisecond instant that forInstant expects, shown in the device's default time
                // zone; for example, 90 becomes 90000 ms.
                final DateTime dateTimeValue = DateTime.forInstant(jobStartTime * 1000, TimeZone.getDefault());
                labelSchedule.setText(DateUtils.formatDateTimeOrder(getContext(), dateTimeValue, DateUtils.DateTimeOrder.TIME_WEEKDAY_DATE));
            }
            final View viewCardView4 = getCardView();
            TextView labelDescription = viewCardView4 != null ? (TextView) viewCardView4.findViewById(R.id.description) : null;
            final View viewCardView5 = getCardView();
            TextView labelDetailsTitle = viewCardView5 != null ? (TextView) viewCardView5.findViewById(R.id.label_details_title) : null;
            if (labelDescription != null) {
                // Shown when the description is null or empty.
                final String noDescriptionText = "--";
                // A description counts as present only when it is non-null and its length is
                // greater than zero, so whitespace-only text is still shown as is.
                final String descriptionText = Selected.selectedJob != null && Selected.selectedJob.getDescription() != null && Selected.selectedJob.getDescription().length() > 0 ? Selected.selectedJob.getDescription() : noDescriptionText;
                labelDescription.setText(descriptionText);
                UIUtils.Companion.hideIfEmpty(labelDescription);
                // The title is updated only inside the description branch, so if the layout has no
                // description label the title keeps its layout text.
                if (labelDetailsTitle != null) {
                    Resources resources = (Selected.selectedJob != null && Selected.selectedJob.isQuote()) ? getResources() : getResources();
                    labelDetailsTitle.setText((Selected.selectedJob != null && Selected.selectedJob.isQuote()) ? resources.getString(R.string.quote_overview_details_title) : resources.getString(R.string.job_overview_details_title));
                }
            }
            final String capturedStr = getContext().getString(R.string.job_overview_captured);
            final View viewCardView6 = getCardView();
            TextView labelSignatureCapture = viewCardView6 != null ? (TextView) viewCardView6.findViewById(R.id.label_signature_capture) : null;
            if (labelSignatureCapture != null) {
                // A signature counts as captured when either the base64 image or the signee name
                // is non-empty; for example, a signee name with no image still shows the captured
                // text. The pre-work and final signatures use separate getters but the same rule.
                final boolean signatureCaptured = !(StringUtils.isNullOrEmpty(Selected.selectedJob != null ? Selected.selectedJob.getPreSignatureBase64() : null) && StringUtils.isNullOrEmpty(Selected.selectedJob != null ? Selected.selectedJob.getPreSigneeName() : null));
                labelSignatureCapture.setText(signatureCaptured ? capturedStr : "--");
            }
            final View viewCardView7 = getCardView();
            TextView labelSignatureDone = viewCardView7 != null ? (TextView) viewCardView7.findViewById(R.id.label_signature_done) : null;
            if (labelSignatureDone != null) {
                final boolean signatureDone = !(StringUtils.isNullOrEmpty(Selected.selectedJob != null ? Selected.selectedJob.getSignatureBase64() : null) && StringUtils.isNullOrEmpty(Selected.selectedJob != null ? Selected.selectedJob.getSigneeName() : null));
                labelSignatureDone.setText(signatureDone ? capturedStr : "--");
            }
            final View viewCardView8 = getCardView();
            LinearLayout fieldsLayout = viewCardView8 != null ? (LinearLayout) viewCardView8.findViewById(R.id.layout_configurable_fields) : null;
            if (fieldsLayout != null) {
                // Rows from an earlier bindData call are removed first, so rebinding does not
                // stack duplicate field views.
                fieldsLayout.removeAllViews();
            }
            final Iterable<ConfigurableField> fieldsList = JobConfigFieldsUtils.INSTANCE.loadConfigurableFields();
            final ArrayList<CharSequence> shownFieldIds = new ArrayList<>();
            for (final ConfigurableField field : fieldsList) {
                // For custom-field entries, the value is the text of the job's whole custom fields
                // array from String.valueOf, or the text null when getCustomFields returns null.
                if (Objects.equals(field.getType(), ConfigurableFieldType.CustomField.instance.getKey())) {
                    field.setValue(String.valueOf(Selected.selectedJob != null ? Selected.selectedJob.getCustomFields() : null));
                }
                // fieldsLayout can be null here when the layout lacks that id; it is passed on as
                // is.
                final CharSequence shownFieldId = JobConfigFieldsUtils.INSTANCE.addFieldView(field, fieldsLayout, getContext(), false, true);
                // Non-empty ids mark custom fields already shown, so they are excluded from the
                // count below.
                if (shownFieldId.length() > 0) {
                    shownFieldIds.add(shownFieldId);
                }
            }
            final View viewCardView9 = getCardView();
            TextView labelCustomFieldsNumber = viewCardView9 != null ? (TextView) viewCardView9.findViewById(R.id.custom_fields_number) : null;
            if (labelCustomFieldsNumber != null) {
                final JSONArray customFields = Selected.selectedJob != null ? Selected.selectedJob.getCustomFields() : null;
                final View viewCardView10 = getCardView();
                int addFieldsButtonCount = 1;
                // addFieldsButtonCount only records whether an add_custom_fields_button view
                // exists (1) or not (0). It changes the wording below, not the count.
                if ((viewCardView10 != null ? (TextView) viewCardView10.findViewById(R.id.add_custom_fields_button) : null) == null) {
                    addFieldsButtonCount = 0;
                }
                // Starts from the number of entries in the custom fields array, or 0 when the
                // array is null.
                int customFieldLen = customFields != null ? customFields.length() : 0;
                if (customFields != null) {
                    // Fields already shown in the layout are not counted
                    try {
                        // optString returns an empty string when declaration_ref is missing, and
                        // empty ids are never added to shownFieldIds, so such entries are never
                        // subtracted. getJSONObject throws JSONException when an entry is not an
                        // object.
                        for (int n = 0; n < customFields.length(); n++) {
                            // contains uses String.equals, so a field counts as shown only if its
                            // id is a String with exactly this text.
                            if (shownFieldIds.contains(customFields.getJSONObject(n).optString("declaration_ref"))) {
                                customFieldLen -= 1;
                            }
                        }
                    } catch (JSONException e) {
                        // sneakyThrow never returns. The throw keyword lets Java's flow analysis
                        // treat this branch as ending, and the JSONException surfaces as itself,
                        // not wrapped.
                        throw sneakyThrow(e);
                    }
                }
                // Example: 5 custom fields with 2 already shown give 3. With no add button the
                // text is "+3 " followed by the item_fields_label string; with the button it is
                // just "+3 ". With a count of 0, the button case shows
                // job_overview_no_custom_fields and the other case joins the no and
                // item_fields_label strings with a space.
                final String customFieldsText = customFieldLen != 0 ? "+" + customFieldLen + " " + (addFieldsButtonCount != 0 ? "" : getResources().getString(R.string.item_fields_label)) : (addFieldsButtonCount != 0 ? getResources().getString(R.string.job_overview_no_custom_fields) : getResources().getString(R.string.no) + ' ' + getResources().getString(R.string.item_fields_label));
                labelCustomFieldsNumber.setText(customFieldsText);
            }
        }
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and does no runtime check, so the original
        // throwable propagates with its own type. Callers infer T as an unchecked type, which
        // removes the need to declare it.
        throw (T) thrown;
    }
}
