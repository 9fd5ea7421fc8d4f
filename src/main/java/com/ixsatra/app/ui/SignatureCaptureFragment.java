/*
 * Shows the job's current signature, its acceptance text, the signee name and the terms checkbox,
 * and saves any edits back to the job. The "is_presignature" argument decides whether each read
 * and write uses the job's pre-signature fields or its regular signature fields. On save, the
 * drawn bitmap is scaled, the job is stored through jobStore, and a SignatureCaptureFinished
 * intent is broadcast with the fragment's own arguments. A crash-reporting key is recorded at
 * start that names the requested uuid, the resolved job and the app's current job.
 */
package com.ixsatra.app.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.ProgressiveCellList;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.widgets.SignatureView;

import java.util.List;

public class SignatureCaptureFragment extends FAFragment {

    /**
     * Every saved signature is resized to 420 by 260 pixels, whatever the size of the view it was
     * drawn in.
     */
    private static final Integer SCALED_WIDTH = 420;
    private static final Integer SCALED_HEIGHT = 260;

    private SignatureView signatureView;
    private Button clearButton;
    private Button saveButton;
    private View signatureContainer;
    private View descriptionContainer;
    private TextView descriptionView;
    private CheckBox checkBox;
    private EditText notesField;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_signature_capture;
    }

    @Override
    protected void onLayoutReady() {
        final View view = getView();

        signatureContainer = view.findViewById(R.id.signature_view_container);
        signatureView = (SignatureView) view.findViewById(R.id.signature_view);
        clearButton = (Button) view.findViewById(R.id.button_clear);
        saveButton = (Button) view.findViewById(R.id.button_save);
        notesField = (EditText) view.findViewById(R.id.signee_notes_field);
        descriptionContainer = view.findViewById(R.id.signature_description_container);
        checkBox = (CheckBox) view.findViewById(R.id.signature_description_check);
        descriptionView = (TextView) view.findViewById(R.id.signature_description);

        final Bundle args = getArgs();
        // The flag defaults to false, so arguments without it edit the regular signature.
        final boolean isPresignature = args.getBoolean("is_presignature", false);
        final Job job = ParamUtils.getJobFromBundle(args);
        final Model currentJob = FAApplication.getCurrentJob();

        // The key string holds "null" wherever a lookup returned nothing, for example
        // "intentJobUuid_<uuid>_job_null_currentJob_<uuid>_signature_SignatureCaptureFragment_timestamp_<millis>".
        CrashReporting.recordKey("SignatureFragmentStart",
                "intentJobUuid_" +
                        args.getString("job_uuid") +
                        "_job_" +
                        ( job == null ? "null" : job.getUuid() ) +
                        "_currentJob_" +
                        ( currentJob == null ? "null" : currentJob.getUuid() ) +
                        "_" +
                        ( isPresignature ? "presignature" : "signature" ) +
                        "_" +
                        getClass().getSimpleName() +
                        "_timestamp_" +
                        System.currentTimeMillis()
        );

        Bitmap signatureBitmap;
        if (isPresignature) {
            signatureBitmap = job.getPreSignatureBitmap();
        } else {
            signatureBitmap = job.getSignatureBitmap();
        }

        // Without a stored bitmap the signature view keeps the state it was inflated with.
        if(signatureBitmap != null){
            signatureView.setBitmap(signatureBitmap);
        }

        String descriptionText;
        if (isPresignature) {
            descriptionText = job.getPreSignatureAcceptanceText();
        } else {
            descriptionText = job.getSignatureAcceptanceText();
        }

        // hasDescription is captured once here and later read by the save listener, so it reflects
        // the acceptance text at the moment the layout was built.
        final boolean hasDescription = !StringUtils.isEmpty(descriptionText);

        if (!hasDescription) {
            // INVISIBLE keeps the container's space in the layout, so the other views do not move
            // when there is no text.
            this.descriptionContainer.setVisibility(View.INVISIBLE);
        } else {
            this.descriptionContainer.setVisibility(View.VISIBLE);
            this.descriptionView.setText(descriptionText);
        }

        String signeeName;
        if (isPresignature) {
            signeeName = job.getPreSigneeName();
        } else {
            signeeName = job.getSigneeName();
        }

        // A null name leaves the notes field with whatever text the layout gives it.
        if (signeeName != null) {
            this.notesField.setText(signeeName);
        }

        boolean signatureTermsAccepted;
        if (isPresignature) {
            signatureTermsAccepted = job.isPreSignatureTermsAccepted();
        } else {
            signatureTermsAccepted = job.isSignatureTermsAccepted();
        }

        checkBox.setChecked(signatureTermsAccepted);

        // Tapping the description text toggles the checkbox, so the whole text works like the
        // checkbox label.
        descriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.toggle();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear(null);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureContainer.setDrawingCacheEnabled(true);
                // The bitmap is stretched to the fixed size, so the aspect ratio can change. For
                // example, an 840 by 400 view becomes 420 by 260.
                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(signatureView.getBitmap(), SCALED_WIDTH, SCALED_HEIGHT, true);
                boolean acceptedTerms = checkBox.isChecked();
                final String notes = notesField.getText().toString();
                if (isPresignature) {
                    job.setPreSignatureBitmap(scaledBitmap);
                    job.setPreSigneeName(notes);
                    // The terms-accepted value is only written when acceptance text was shown;
                    // otherwise the stored value is left as it was. The terms-shown flag is set on
                    // every save.
                    if (hasDescription) {
                        job.setPreSignatureTermsAccepted(acceptedTerms);
                    }
                    job.setPreSignatureTermsShown(true);
                } else {
                    job.setSignatureBitmap(scaledBitmap);
                    job.setSigneeName(notes);
                    if (hasDescription) {
                        job.setSignatureTermsAccepted(acceptedTerms);
                    }
                    job.setSignatureTermsShown(true);
                }
                dataStores.jobStore.save(job);
                SignatureCaptureFinished finished = new SignatureCaptureFinished();
                // The broadcast carries the fragment's arguments, so receivers get the same
                // job_uuid and is_presignature values. The fragment does not close itself here.
                finished.putExtras(getArgs());
                finished.broadcast();
            }
        });
    }

    /**
     * The cell-list hooks are empty because createCellList returns null and the fragment builds no
     * cells.
     */
    @Override
    protected void initFromArguments(Bundle arguments) {

    }

    @Override
    protected void populateCells(List<Cell> cells) {

    }

    @Override
    protected void onCellsReady(ProgressiveCellList cellList) {

    }

    @Override
    protected void saveEditors() {

    }

    @Override
    protected String getTitle() {
        return "Signature capture";
    }

    @Override
    protected ProgressiveCellList createCellList() {
        return null; //there is no list to create
    }

    /**
     * This type has no members and is identified only by its class.
     */
    public static class SignatureCaptureFinished extends FAINTENT  {}
}
