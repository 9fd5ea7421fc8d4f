/*
 * Shows one item of a job with its bind, the item's link to the accomplished task. The user can
 * switch the bind on or off, edit its quantity, choose which custom fields it carries and fill
 * text fields from a barcode scan. onCreate reads item, bind, job and accomplished from the
 * arguments. onCreateView builds the field table, toggle, quantity view and floating button from
 * them, and every later handler reads those same fields. Changes are saved to the bind store at
 * once, and deleting the bind also leaves the screen. Activity results come back under request
 * code 21 for the field picker and 80 for the scanner.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Bind;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.CustomFieldDeclarationMap;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FAFragmentPermissions;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.LogentriesUtils;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.widgets.CustomFieldsTableLayout;
import com.github.clans.fab.FloatingActionButton;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zxing.sample.ScannerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobItemCustomFieldsFragment extends Fragment implements CustomFieldsTableLayout.OnBarcodeRequestListener {
    /**
     * Shared formatter that always shows two decimals, so a quantity of 1 displays as "1.00" and
     * 2.5 as "2.50".
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    private OnFragmentInteractionListener listener;

    private Item item;
    private Bind bind;
    private Job job;
    private Accomplished accomplished;

    private TextView quantityView;
    private ToggleButton toggleButton;
    private FloatingActionButton fab;
    /**
     * Field the next barcode result is written into; it is set just before a scan starts and
     * cleared after each request-code-80 result.
     */
    private EditText scanTarget = null;
    private CustomFieldsTableLayout customFieldsTable;

    /**
     * Field that asked for a scan while the camera permission was being requested, read when the
     * launcher reports the outcome.
     */
    private EditText pendingEditText;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    private final androidx.activity.result.ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                    new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
                    this::onCameraPermissionResult
            );

    /**
     * Rebuilds the bind's custom-field JSON from the declarations of the item's type and saves the
     * bind. A declaration the bind already has keeps its existing instance and values, and a
     * declaration newly listed in activeFields gets a fresh instance. Instances whose declaration
     * is no longer declared are dropped. Example: existing {A}, active [A, B], declared A, B, C
     * gives A with its old values plus a new B, and no C.
     */
    private void syncCustomFields(final ArrayList<String> activeFields){
        try {
            final Entities e = Entities.getInstance();
            final CustomFieldDeclarationMap types = e.getCustomFieldDeclarations(item.getTypeName());

            final List<CustomFieldInstance> existingFields = CustomFieldUtils.parseInstancesForType(item.getTypeName(), bind.getCustomFields());

            // Keyed by declaration uuid so each declaration can find its instance; if two
            // instances share a ref, the later one wins because put overwrites.
            final Hashtable<String, CustomFieldInstance> instanceMap = new Hashtable<String, CustomFieldInstance>();

            for (final CustomFieldInstance instance : existingFields) {
                instanceMap.put(instance.getDeclarationRef(), instance);
            }

            final JSONArray customFields = new JSONArray();


            for (Map.Entry<String, CustomFieldDeclaration> entry : types.entrySet()) {
                if (instanceMap.containsKey(entry.getKey())) {
                    final JSONObject field = instanceMap.get(entry.getKey()).toJson(entry.getValue());
                    customFields.put(field);
                } else if (activeFields.contains(entry.getKey())) {
                    final CustomFieldInstance instance = entry.getValue().toCustomFieldInstance(types);
                    customFields.put(instance.toJson(entry.getValue()));
                }
            }

            bind.setCustomFields(customFields);

            FaDataStores.getInstance().bindStore.save(bind);
        } catch (JSONException | CustomFieldInstance.CustomFieldInstanceInvalidException e) {
            Toast.makeText(getActivity(), R.string.cf_save_failed_lbl, Toast.LENGTH_SHORT).show();
            CrashReporting.recordException(e);
            Log.e("ServiceApp", e.getMessage());
        }

    }

    /**
     * Runs after the click has already checked the toggle; it takes the bind for this task and
     * item from the store and switches the UI to the bound state.
     */
    private void createBind() {
        toggleButton.setChecked(true);
        bind = FaDataStores.getInstance().bindStore.getBindFor(accomplished, item);
        showBindCreated();
    }

    /**
     * ToggleButton flips its state before the click listener runs, so an unchecked toggle here
     * means the user just tried to unassign, which needs remove permission.
     */
    private boolean isEditBlocked() {
        return !FAWorkflowPermissions.canRemoveItems(job) && !toggleButton.isChecked();
    }

    /**
     * Acts on the state the click just set: unchecked removes the bind, checked obtains it.
     */
    private void toggleBind() {
        if(!toggleButton.isChecked())
            removeBind();
        else
            createBind();
    }

    /**
     * Checks are made in this order. Each blocking case shows its message and flips the toggle
     * back, undoing the click. An archived item, when item archival is on, needs confirmation
     * before the change is applied.
     */
    private void handleToggleClick() {
        if (isEditBlocked()) {
            showMessageThenToggle(R.array.msg_cannot_edit);
        } else if (isLockedByOtherUser()) {
            showMessageThenToggle(R.array.msg_locked_job_for_other_user);
        } else if (!job.isPaused()) {
            showMessageThenToggle(R.array.msg_not_paused);
        } else if (item.getArchived() && FAApplication.getSettings().isItemArchival()) {
            confirmToggle();
        } else {
            toggleBind();
        }
    }

    /**
     * True when the job is locked for this user and task control is off, no assignee is set, or
     * the assignee is someone else. Example: locked, task control on and the current user assigned
     * gives false, so editing is allowed.
     */
    private boolean isLockedByOtherUser() {
        return job.isLockedForCurrentUser()
                && (!FAWorkflowPermissions.isTaskControlEnabled(job)
                || accomplished.getAssigneeRef() == null
                || !accomplished.getAssigneeRef().equals(FAApplication.getSettings().getUserUuid()));
    }

    /**
     * Kotlin-side callback passed to requestPermission; it returns null to satisfy the Kotlin Unit
     * return type from Java.
     */
    private kotlin.Unit onScanPermissionResult(EditText editText, Boolean granted) {
        if (granted) {
            startBarcodeScan(editText);
        }
        return null;
    }
    /**
     * Launcher outcome. When the permission is not granted and
     * shouldShowRequestPermissionRationale returns false, the shared denied-permission dialog is
     * shown instead of a rationale.
     */
    private void onCameraPermissionResult(boolean granted) {
        if (granted && pendingEditText != null) {
            startBarcodeScan(pendingEditText);
        } else {
            if(!shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)){
                com.ixsatra.app.utils.permissions.PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(
                        requireContext(),
                        JobItemCustomFieldsFragment::noPermissionCallback
                );
            }
        }
    }

    /**
     * No-op callback for the denied-permission dialog.
     */
    private static kotlin.Unit noPermissionCallback() {
        return null;
    }

    private void onToggleViewClick(View v) {
        handleToggleClick();
    }

    /**
     * Positive button of the archived-item dialog: applies the toggle change the user confirmed.
     */
    private void onConfirmAssign(DialogInterface dialog, int which){
        // The click already set the new toggle state, so applying it only needs toggleBind.
        toggleBind();
        dialog.dismiss();
    }

    /**
     * Flips the toggle back to its state before the click, since nothing was changed.
     */
    private void onCancelAssign(DialogInterface dialog, int which){
        toggleButton.toggle();
        dialog.dismiss();
    }

    private void goBack(){
        getActivity().onBackPressed();
    }

    /**
     * scanTarget is set before the result can arrive. On a device whose model equals the emulator
     * name string, a made-up barcode is passed straight into onActivityResult under code 80,
     * giving "abcd-0001" and then "abcd-0002". Otherwise ScannerActivity is started for code 80.
     */
    private void startBarcodeScan(final EditText field) {


        if (Build.MODEL.equals("Android SDK built for x86")) {

            final Intent intent = new Intent();

            scanTarget = field;

            intent.putExtra("barcode", "abcd-000" + barcodeCounter++);

            this.onActivityResult(80, Activity.RESULT_OK, intent);
        } else {
            final Intent i = new Intent(this.getContext(), ScannerActivity.class);

            scanTarget = field;

            this.startActivityForResult(i, 80);
        }
    }


    /**
     * Static, so the emulator barcode numbering carries over across fragment instances.
     */
    private static int barcodeCounter = 1;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled picker or scan changes nothing.
        if (resultCode != Activity.RESULT_OK)
            return;

        // Code 21 is the custom-field picker started from the floating button.
        if (requestCode == 21) {
            final ArrayList<String> cfs = data.getStringArrayListExtra("custom_field_declaration_uuids");

            if (cfs == null) {
                return;
            }
            syncCustomFields(cfs);
            refreshCustomFields();

        } else if (requestCode == 80) {

            if (null == scanTarget)
                return;

            final String barcode = data.getStringExtra("barcode");

            if (StringUtils.isNotBlank(barcode)) {
                final String currValue = scanTarget.getText().toString();

                // With focus, the barcode goes in at the cursor between the text before and after
                // it. isLineBoundary decides whether a newline goes before it, or after it when
                // the field already has text.
                if(scanTarget.hasFocus()){

                    final StringBuilder sb = new StringBuilder();

                    final int sel = scanTarget.getSelectionStart();

                    sb.append(currValue.substring(0, sel));
                    if(StringUtils.isLineBoundary(currValue, sel))
                        sb.append("\n").append(barcode);
                    else{
                        if(StringUtils.isBlank(currValue)){
                            sb.append(barcode);
                        }else{
                            sb.append(barcode).append("\n");
                        }
                    }

                    if((sel) < currValue.length()){
                        sb.append(currValue.substring(sel, currValue.length()));
                    }

                    scanTarget.setText(sb.toString());

                    // The +1 counts the added newline; when none was added, as when a blank field
                    // gets just "XYZ" at cursor 0, 4 is clamped to length 3.
                    int newSel = sel + barcode.length() + 1;
                    int len = scanTarget.getText().length();

                    if(newSel > len){
                        newSel = len;
                    }

                    scanTarget.setSelection(newSel);

                }else{
                    // Without focus the barcode is appended on its own line. "A1" becomes
                    // "A1\nXYZ", "A1\n" gets no extra newline, and a blank field gets just "XYZ".
                    if (StringUtils.isNotBlank(currValue)
                            && currValue.charAt(currValue.length() - 1) != '\n') {
                        scanTarget.append("\n");
                    }
                    scanTarget.append(barcode);
                    scanTarget.requestFocus();
                    scanTarget.setSelection(scanTarget.getText().length());
                }
            }

            // Cleared so a later result without a new request is ignored.
            scanTarget = null;
        }

    }

    /**
     * Reloads the table from the current bind after a field sync, recomputing edit permission.
     */
    private void refreshCustomFields() {
        final boolean allowEdit = FAFragmentPermissions.canEdit(job, accomplished);
        customFieldsTable.loadData(item, bind, job, allowEdit);
    }

    /**
     * The quantity is visible only when a bind exists; otherwise it stays invisible with "0.00".
     * An unparsable stored quantity also shows 0, and the view is disabled for users who can
     * approve.
     */
    private void setupQuantityView(final View root) {
        BigDecimal quant = new BigDecimal(0);
        boolean userDefinedQuant = false;

        if (null != bind) {
            userDefinedQuant = true;
            try {
                quant = bind.getQuantity();
            } catch (final NumberFormatException e) {
                Log.e("FA", "invalid quantity", e);
            }
        }

        quantityView = root.findViewById(R.id.count);
        quantityView.setVisibility(userDefinedQuant ? View.VISIBLE : View.INVISIBLE);
        quantityView.setText(decimalFormat.format(quant));
        quantityView.setEnabled(!FAFragmentPermissions.canApprove(job, accomplished));
        quantityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lock rule as isLockedByOtherUser, then the paused check, before the dialog
                // may open.
                if (job.isLockedForCurrentUser()
                        && (!FAWorkflowPermissions.isTaskControlEnabled(job)
                        || accomplished.getAssigneeRef() == null
                        || !accomplished.getAssigneeRef().equals(FAApplication.getSettings().getUserUuid()))) {
                    showMessage(R.array.msg_locked_job_for_other_user);
                } else if (!job.isPaused()) {
                    showMessage(R.array.msg_not_paused_item_ul);
                } else {
                    showQuantityDialog();
                }
            }
        });
    }

    /**
     * The click listener is attached only when canDecline allows it, and the picker opens only
     * once a bind exists. Enabled state: zero with no bind is enabled, zero with a bind is
     * disabled, non-zero is enabled, and unparsable text is disabled.
     */
    private void setupFab(final View root) {
        fab = root.findViewById(R.id.fab);

        if (FAFragmentPermissions.canDecline(job, accomplished)) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    if (null != bind) {
                        Intent intent = new Intent(getActivity(), CustomFieldsAvailableActivity.class);
                        intent.putExtra("wrap_instance_custom_field", bind);
                        intent.putExtra("instance_custom_field", item);
                        startActivityForResult(intent, 21);
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_to_left);
                    } else {
                        showMessage(R.array.msg_items_cannot_edit_cf_unless_enabled);
                    }
                }
            });

        }

        try {
            // Commas become dots so locale-formatted text such as "1,50" parses as 1.50. With no
            // quantity view the value counts as zero.
            final String val = quantityView == null ? "0" : quantityView.getText().toString().replace(",", ".");
            if (Double.valueOf(val) == 0 && null == bind) {
                fab.setEnabled(true);
            } else if (Double.valueOf(val) == 0) {
                fab.setEnabled(false);
            } else {
                fab.setEnabled(true);
            }
        } catch (final NumberFormatException e) {
            fab.setEnabled(false);
        }
    }

    /**
     * Starts checked only when a bind exists, and is disabled for users who can approve.
     */
    private void setupToggle(final View root) {
        toggleButton = root.findViewById(R.id.toggleAssigned);

        // Initialize state
        toggleButton.setChecked(null != bind);

        toggleButton.setEnabled(!FAFragmentPermissions.canApprove(job, accomplished));

        toggleButton.setOnClickListener(v -> onToggleViewClick(v));
    }

    private void showMessageThenToggle(final int messageRes) {
        showMessage(messageRes);
        // Reverts the state the click just set.
        toggleButton.toggle();
    }

    private void confirmToggle(){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.title_archived_bind)
                .setMessage(R.string.msg_archived_bind)
                .setPositiveButton(R.string.str_continue, (dialog, which) -> onConfirmAssign(dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onCancelAssign(dialog, which));
        alertDialogBuilder.create().show();
    }

    /**
     * Empty input falls back to the displayed value. Commas are turned into dots, so " 2,5 "
     * becomes 2.5, is saved to the bind and displays as "2.50". Unparsable text shows a toast and
     * saves nothing. The soft keyboard is requested 50 ms after the dialog is shown.
     */
    private void showQuantityDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(getString(R.string.title_quantity_dialog));
        final EditText input = new EditText(this.getActivity());

        input.setText(quantityView.getText());
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                String val = input.getText().toString();

                if (val.isEmpty()) {
                    val = quantityView.getText().toString();
                }

                val = val.trim().replace(",", ".");

                try {
                    final BigDecimal quant = new BigDecimal(val);

                    bind.setQuantity(quant);
                    quantityView.setText(decimalFormat.format(quant));
                    // compareTo treats 0 and 0.00 as equal, which BigDecimal.equals would not, so
                    // any zero disables the button.
                    fab.setEnabled(quant.compareTo(new BigDecimal(0)) != 0);

                    FaDataStores.getInstance().bindStore.save(bind);
                } catch (final NumberFormatException e) {
                    Toast.makeText(getContext(), getString(R.string.invalid_quantity), Toast.LENGTH_SHORT).show();
                }

            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), null);
        builder.create().show();
        input.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);

            }
        }, 50);
    }

    /**
     * Logs the removal, deletes the bind from the store and leaves the screen.
     */
    private void removeBind() {
        toggleButton.setChecked(false);

        LogentriesUtils.logBind(bind, job, 2);

        FaDataStores.getInstance().bindStore.delete(bind);
        goBack();
    }

    private void showMessage(final int messageRes) {
        // Message arrays hold the title at index 0 and the body at index 1.
        String[] msg = getActivity().getResources().getStringArray(messageRes);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(msg[0]);
        builder.setMessage(msg[1]);
        builder.setPositiveButton(this.getString(R.string.txt_ok), null);
        builder.create().show();
    }

    /**
     * Only the display is set to 1.00 here, not the bind's stored quantity. The table then
     * autosaves edits into the attached bind.
     */
    private void showBindCreated() {
        fab.setEnabled(true);
        quantityView.setVisibility(View.VISIBLE);
        quantityView.setText(decimalFormat.format(new BigDecimal(1)));

        customFieldsTable.setAutoSave(true);
        customFieldsTable.attachBind(bind);
    }

    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface, or attaching throws a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();

        // With no arguments every model field stays null.
        if(args != null) {
            item = args.getParcelable("item");
            bind = args.getParcelable("bind");
            job = ParamUtils.getJobFromBundle(args);
            accomplished = args.getParcelable("acc");
        }

        // A retained instance keeps the model fields across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cm_viewer, container, false);

        // The table, toggle and quantity view are set up only when an item exists.
        // setupQuantityView runs before setupFab because the button's enabled state reads the
        // quantity text.
        if (item != null) {
            final TextView name = root.findViewById(R.id.prod_name);
            final TextView desc = root.findViewById(R.id.description);
            final TextView partno = root.findViewById(R.id.partno);

            name.setText(item.getName());
            desc.setText(item.getDescription());
            partno.setText(item.getPartNumber());

            customFieldsTable = root.findViewById(R.id.kv_table);

            final boolean allowEdit = FAFragmentPermissions.canEdit(job, accomplished);
            customFieldsTable.loadData(item, bind, job, allowEdit);
            customFieldsTable.setBarcodeRequestListener(this);

            setupToggle(root);
            setupQuantityView(root);
        }
        setupFab(root);

        return root;
    }




    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onBarcodeRequested(EditText editText) {
        // The grant may arrive through the launcher, which reads this field, or through the
        // callback, which uses editText directly.
        pendingEditText = editText;
        com.ixsatra.app.utils.permissions.PermissionUtilsKt.INSTANCE.requestPermission(
                getContext(),
                android.Manifest.permission.CAMERA,
                permissionLauncher,
                granted -> onScanPermissionResult(editText, granted)
        );
    }
}
