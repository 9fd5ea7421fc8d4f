/*
 * Shows an existing signature as an image, or an ink view to draw a new one, along with the
 * acceptance text, the terms checkbox and the signee notes. The InkView callbacks set the drawing
 * flag, which decides both which view is shown and whether save takes a new bitmap. Clear blanks
 * the stored signature data on the job in memory only. Save writes the chosen pre- or
 * regular-signature fields, stores the job, returns RESULT_OK with the job uuid, starts a sync and
 * finishes the activity.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SyncUtils;
import com.simplify.ink.InkView;

import java.util.ArrayList;

/**
 * Fragment that captures a job's signature or pre-signature with an ink view.
 */
public class SignatureNewActivityFragment extends Fragment implements InkView.InkListener {
    private InkView signatureView;

    private ImageView signatureImage;

    private Button clearButton;
    private Button saveButton;
    private EditText notesField;
    private View descriptionContainer;
    private TextView descriptionView;
    private CheckBox checkBox;

    /**
     * This is read once from the arguments, and every later read and write uses it to choose
     * between the pre-signature and regular signature fields.
     */
    private boolean presignature;
    private Job job;
    /**
     * Set by populateDescription and read by the save listener, so that the terms-accepted value
     * is only written when acceptance text was shown.
     */
    private boolean hasDescription;
    /**
     * Stays null unless the arguments contain "crew_members"; when present, the same list is
     * handed back in the result intent.
     */
    private ArrayList<CrewMember> crewMembers;

    /**
     * Set in onInkDraw() and cleared in onInkClear(). Save reads a bitmap from the ink view only while this is
     * true, so an untouched view never overwrites the stored signature.
     */
    private boolean drawing;

    public SignatureNewActivityFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments Bundle, as SignatureNewActivity does.
        Bundle args = getArguments();
        this.presignature = args.getBoolean("is_presignature", false);
        this.job = ParamUtils.getJobFromBundle(args);
        if (args.containsKey("crew_members")) {
            this.crewMembers = args.getParcelableArrayList("crew_members");
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_signature_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run first because every later step uses the fields it sets.
        // populateDescription sets hasDescription before the save listener can run.
        bindViews(view);
        // No ink has been drawn yet at this point, so a stored bitmap, if the job has one, is
        // shown as an image.
        refreshSignatureDisplay();
        populateDescription();
        populateNotes();
        setupCheckBox();
        setupButtons();
    }

    private void setupButtons() {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the ink view is visible, it is cleared. When the stored image is visible
                // instead, the image is removed and an empty ink view takes its place.
                if (signatureView.getVisibility() == View.VISIBLE) {
                    signatureView.clear();
                } else {
                    signatureImage.setImageDrawable(null);
                    signatureImage.setVisibility(View.GONE);
                    signatureView.setVisibility(View.VISIBLE);
                }

                // The stored signature is blanked on the job in both cases, but this is only
                // persisted if save is pressed later. Clearing and then saving without drawing
                // leaves the bitmap null, so the blanked values are what gets stored.
                if (presignature) {
                    job.setPreSignatureBase64("");
                    job.setPreSignatureUrl(null);
                } else {
                    job.setSignatureBase64("");
                    job.setSignatureUrl(null);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A bitmap is taken only if ink was drawn since the last clear. Otherwise it stays
                // null and the job's bitmap fields are left as they are.
                Bitmap bitmap = drawing ? signatureView.getBitmap() : null;

                boolean acceptedTerms = checkBox.isChecked();
                final String notes = notesField.getText().toString();

                if (presignature) {
                    if (bitmap != null) {
                        job.setPreSignatureBitmap(bitmap);
                        // The URL is reset whenever a new bitmap is stored, so the job does not
                        // keep the link to the earlier image.
                        job.setPreSignatureUrl(null);
                    }
                    job.setPreSigneeName(notes);

                    // The terms-accepted value is only written when acceptance text was shown; the
                    // terms-shown flag is set on every save.
                    if (hasDescription) {
                        job.setPreSignatureTermsAccepted(acceptedTerms);
                    }

                    job.setPreSignatureTermsShown(true);
                } else {
                    if (bitmap != null) {
                        job.setSignatureBitmap(bitmap);
                        job.setSignatureUrl(null);
                    }
                    job.setSigneeName(notes);
                    if (hasDescription) {
                        job.setSignatureTermsAccepted(acceptedTerms);
                    }

                    job.setSignatureTermsShown(true);
                }

                FaDataStores.getInstance().jobStore.save(job);

                // Both branches return RESULT_OK with the job_uuid from the arguments; the crew
                // list is added only when one was passed in.
                if(crewMembers != null) {

                    final Intent returnIntent = new Intent();
                    returnIntent.putParcelableArrayListExtra("crew_members", crewMembers);
                    returnIntent.putExtra("job_uuid", getArguments().getString("job_uuid"));

                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                }else{
                    final Intent returnIntent = new Intent();
                    returnIntent.putExtra("job_uuid", getArguments().getString("job_uuid"));
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                }

                // The sync is started from the application context just before the activity is
                // finished.
                SyncUtils.startSync(getActivity().getApplicationContext(), true);
                getActivity().finish();
            }
        });
    }

    private void setupCheckBox() {
        boolean signatureAccepted;
        if (presignature) {
            signatureAccepted = job.isPreSignatureTermsAccepted();
        } else {
            signatureAccepted = job.isSignatureTermsAccepted();
        }

        checkBox.setChecked(signatureAccepted);

        descriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.toggle();
            }
        });
    }

    private void bindViews(View view) {
        signatureView = (InkView) view.findViewById(R.id.signature_view);
        // Registering this fragment routes the ink view's draw and clear events to onInkDraw and
        // onInkClear.
        signatureView.addListener(this);
        signatureImage = (ImageView) view.findViewById(R.id.signature_image);
        clearButton = (Button) view.findViewById(R.id.button_clear);
        saveButton = (Button) view.findViewById(R.id.button_save);
        notesField = (EditText) view.findViewById(R.id.signee_notes_field);

        descriptionContainer = view.findViewById(R.id.signature_description_container);
        checkBox = (CheckBox) view.findViewById(R.id.signature_description_check);
        descriptionView = (TextView) view.findViewById(R.id.signature_description);
    }

    @Override
    public void onInkDraw() {
        drawing = true;
    }

    @Override
    public void onInkClear() {
        drawing = false;
    }

    private void populateDescription() {
        String descriptionText;
        if (presignature) {
            descriptionText = job.getPreSignatureAcceptanceText();
        } else {
            descriptionText = job.getSignatureAcceptanceText();
        }

        // A null or empty acceptance text hides the container and makes hasDescription false.
        hasDescription = !StringUtils.isEmpty(descriptionText);

        if (!hasDescription) {
            descriptionContainer.setVisibility(View.INVISIBLE);
        } else {
            descriptionContainer.setVisibility(View.VISIBLE);
            descriptionView.setText(descriptionText);
        }
    }

    private void populateNotes() {
        String signeeNotes;

        if (presignature) {
            signeeNotes = job.getPreSigneeName();
        } else {
            signeeNotes = job.getSigneeName();
        }

        if (signeeNotes != null) {
            notesField.setText(signeeNotes);
        }
    }

    private void refreshSignatureDisplay() {
        Bitmap bitmap;
        if(presignature){
            bitmap = job.getPreSignatureBitmap();
        }else{
            bitmap = job.getSignatureBitmap();
        }

        // The stored image is shown only when a bitmap exists and nothing has been drawn.
        // Otherwise the ink view is shown.
        if(bitmap != null && !drawing){
            signatureImage.setImageBitmap(bitmap);
            signatureImage.setVisibility(View.VISIBLE);
            signatureView.setVisibility(View.GONE);
        }else{
            signatureImage.setVisibility(View.GONE);
            signatureView.setVisibility(View.VISIBLE);
        }
    }
}
