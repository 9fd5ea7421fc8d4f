/*
 * Lets the user pick custom-field declarations to add to a model passed in the launching intent,
 * and returns their uuids as the activity result. onCreate reads the model and an optional
 * wrapping model, then loadDeclarations fills the list after a null header row.
 * CustomFieldsDataAdapter shows the list and calls back through the
 * CheckboxCommunicatorCustomFields methods. The header's onCheckChanged and each row's
 * onCustomFieldChecked both update the shared selectedUuids set, and updateSnackbar then syncs the
 * header checkbox and the save snackbar. Tapping save copies the set into the result intent and
 * finishes.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.adapters.CustomFieldsDataAdapter;
import com.ixsatra.app.data.interfaces.CheckboxCommunicatorCustomFields;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.SystemUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class CustomFieldsAvailableActivity extends AppCompatActivity implements CheckboxCommunicatorCustomFields {

    private RecyclerView recyclerView;
    private Model model;
    /**
     * Optional. When present, its custom fields decide which declarations count as already used.
     * It is also returned under "acc" when it is an Accomplished.
     */
    private Model wrappedModel;
    /**
     * Adapter rows. Index 0 is always null for the select-all header, so real declarations run
     * from index 1 and every loop over them starts there.
     */
    private List<CustomFieldDeclaration> declarations;
    /**
     * Uuids of the checked declarations, shared by both checkbox callbacks and read by the save
     * action.
     */
    private HashSet<String> selectedUuids;
    /**
     * Created lazily on the first selection change and set back to null when the selection becomes
     * empty, so a fresh one is built the next time something is checked.
     */
    private Snackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_fields_available);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SystemUtils.lockOrientationToRotation(this);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        declarations = new ArrayList<>();
        selectedUuids = new HashSet<>();

        // Required: loadDeclarations picks the declaration type from this model's class and lists
        // nothing for any other class.
        model = getIntent().getParcelableExtra("instance_custom_field");
        wrappedModel = getIntent().getParcelableExtra("wrap_instance_custom_field");
        // first row is the select-all header
        declarations.add(null);

        // Must run after the header row is added so that declarations stay at index 1 and up.
        loadDeclarations();

        View addAll = findViewById(R.id.customFieldsChooser);
        if (addAll != null) {
            // The view is visible only when loading added nothing, leaving just the header row.
            if (declarations.size() == 1) addAll.setVisibility(View.VISIBLE);
            else addAll.setVisibility(View.GONE);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.CustomField_add_title);
        }

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        recyclerView = findViewById(R.id.cfRecyclerView);
        if (recyclerView != null)
            recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new CustomFieldsDataAdapter(declarations, this));
    }

    @Override
    public boolean isAllChecked() {
        // Compares against the list size minus the header row. For example, 3 declarations give a
        // size of 4, so all are checked once 3 uuids are selected. With no declarations this
        // returns true, since 0 equals 0.
        return selectedUuids.size() == (declarations.size() - 1);
    }

    /**
     * Maps the model class to a declaration type name, then appends declarations that are not
     * read-only on the device and whose uuid no existing instance on the model (or wrapped model)
     * refers to. For Job, Item and Task, a declaration must also be available on jobs, unless the
     * model is a Job.
     */
    public void loadDeclarations() {
        LinkedHashMap<String, CustomFieldDeclaration> customFieldDeclarationLinkedHashMap;
        if (model instanceof Item) {
            customFieldDeclarationLinkedHashMap = Entities.getInstance().getCustomFieldDeclarations("Product");
        } else if (model instanceof Job) {
            customFieldDeclarationLinkedHashMap = Entities.getInstance().getCustomFieldDeclarations("Job");
        } else if (model instanceof Customer) {
            customFieldDeclarationLinkedHashMap = Entities.getInstance().getCustomFieldDeclarations("Customer");
        } else if (model instanceof Location) {
            customFieldDeclarationLinkedHashMap = Entities.getInstance().getCustomFieldDeclarations("Location");
        } else if (model instanceof Contact) {
            customFieldDeclarationLinkedHashMap = Entities.getInstance().getCustomFieldDeclarations("Contact");
        } else if (model instanceof Asset) {
            customFieldDeclarationLinkedHashMap = Entities.getInstance().getCustomFieldDeclarations("Asset");
        } else if (model instanceof Task) {
            customFieldDeclarationLinkedHashMap = Entities.getInstance().getCustomFieldDeclarations("Task");
        } else {
            return;
        }
        if (customFieldDeclarationLinkedHashMap.size() > 0) {
            List<CustomFieldInstance> instancesForType;
            // The wrapped model's fields replace the model's own, but the type name still comes
            // from model.
            if (wrappedModel == null)
                instancesForType = CustomFieldUtils.parseInstancesForType(model.getTypeName(), model.getCustomFields());
            else
                instancesForType = CustomFieldUtils.parseInstancesForType(model.getTypeName(), wrappedModel.getCustomFields());
            List<String> uuids = new ArrayList<>();
            for (CustomFieldInstance customFieldInstance : instancesForType) {
                uuids.add(customFieldInstance.getDeclarationRef());
            }
            // LinkedHashMap values iterate in insertion order, so rows keep the order in which the
            // declarations were stored.
            for (CustomFieldDeclaration customFieldDeclaration : customFieldDeclarationLinkedHashMap.values()) {
                if ((model instanceof Job || model instanceof Item || model instanceof Task)) {
                    if (!customFieldDeclaration.isReadonlyOnDevice() && (customFieldDeclaration.isAvailableOnJob() || model instanceof Job) && !uuids.contains(customFieldDeclaration.getUuid()))
                        declarations.add(customFieldDeclaration);
                } else if (model instanceof Customer || model instanceof Location || model instanceof Contact || model instanceof Asset || model instanceof Item) {
                    if ((!customFieldDeclaration.isReadonlyOnDevice() && !uuids.contains(customFieldDeclaration.getUuid())))
                        declarations.add(customFieldDeclaration);
                }
            }
        }
    }

    @Override
    public boolean isFieldChecked(String uuid) {
        return selectedUuids.contains(uuid);
    }

    @Override
    public void onCheckChanged(CheckBox checkBox, boolean isLabelClicked) {
        // Rebuilds the selection from scratch. It ends up holding every declaration uuid when the
        // header box is checked, and nothing otherwise.
        selectedUuids.clear();
        // When the label rather than the box was tapped, the box is toggled here by hand before
        // its state is read.
        if (isLabelClicked)
            checkBox.setChecked(!checkBox.isChecked());
        for (int i = 1; i < declarations.size(); i++) {
            // Only rows currently laid out have a holder. Others return null, which leaves their
            // state only in selectedUuids.
            CustomFieldsDataAdapter.ViewHolder viewHolder = (CustomFieldsDataAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null) viewHolder.checkBox.setChecked(checkBox.isChecked());
            if (checkBox.isChecked())
                selectedUuids.add(declarations.get(i).getUuid());
        }
        updateSnackbar(checkBox);
    }


    @Override
    public void onCustomFieldChecked(CustomFieldDeclaration declaration, CheckBox checkBox, boolean isLabelClicked) {
        // Same label handling as the header: toggle first, then read the box.
        if (isLabelClicked)
            checkBox.setChecked(!checkBox.isChecked());
        // Set semantics make re-adding a present uuid or removing an absent one harmless.
        if (checkBox.isChecked())
            selectedUuids.add(declaration.getUuid());
        else
            selectedUuids.remove(declaration.getUuid());
        updateSnackbar(checkBox);
    }

    private void updateSnackbar(CheckBox checkBox) {
        // Keeps the header checkbox in step with the selection after any single-row change.
        CustomFieldsDataAdapter.ViewHolder viewHolder = (CustomFieldsDataAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
        if (viewHolder != null)
            viewHolder.checkBox.setChecked(isAllChecked());
        // The snackbar is built once with the save action; later calls only replace its count
        // text.
        if (snackbar == null)
            snackbar = Snackbar.make(recyclerView, java.text.MessageFormat.format(getResources().getString(R.string.CustomField_items_selected), selectedUuids.size()), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.save), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> data = new ArrayList<>();
                    // HashSet iteration order is unspecified, so the returned uuid list need not
                    // match the display order.
                    for (String uuid : selectedUuids) {
                        data.add(uuid);
                    }
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("custom_field_declaration_uuids", data);
                    // Only for an Accomplished wrapper are both models also put into the result,
                    // under "acc" and "task".
                    if (wrappedModel instanceof Accomplished) {
                        intent.putExtra("acc", wrappedModel);
                        intent.putExtra("task", model);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }).setActionTextColor(getResources().getColor(R.color.green_lighter));
        else
            snackbar.setText(java.text.MessageFormat.format(getResources().getString(R.string.CustomField_items_selected), selectedUuids.size()));
        // Shows the snackbar on the first non-empty selection. An empty selection dismisses it and
        // drops the reference.
        if (selectedUuids.size() > 0 && !snackbar.isShown()) {
            snackbar.show();
        } else if (selectedUuids.size() == 0) {
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so that closing uses a slide-in-left, slide-out-right transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
