/*
 * Shows one item's fields read from the item store and offers edit and delete actions in the
 * options menu. onCreate loads the item from the "item_id" argument, and onCreateView inflates the
 * layout and keeps it in rootView. onDataChanged runs on every resume, after a sync and after a
 * save; it rereads the item and fills the views, or finishes the host activity when the item no
 * longer exists. Delete goes through a confirmation dialog to deleteItem, which notifies the
 * registered listener through onModelReloaded. Edit starts ItemEditActivity with request code 99,
 * and onActivityResult maps its results 96 and 95 onto the host activity's listener methods.
 */
package com.ixsatra.app.items;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ixsatra.app.base.BaseFragment;
import com.ixsatra.app.data.db.stores.BaseDbStore;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.db.stores.ItemDbStore;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.listeners.OnModelChangeListener;
import com.ixsatra.app.ui.dialogs.ConfirmDialogFragment;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ItemDetailFragment extends BaseFragment {
    /**
     * Shared by every path here: onDataChanged replaces it with a fresh store copy, deleteItem
     * sets it to null, and a null value makes the next onDataChanged finish the activity.
     */
    private Item item;
    /**
     * Set by the host before the fragment is added and used only by deleteItem; onActivityResult
     * instead calls the activity directly when it implements the interface.
     */
    private OnModelChangeListener listener;
    /**
     * Assigned in onCreateView; onDataChanged throws if it runs before that.
     */
    private View rootView;
    private HashMap viewCache;
    /**
     * Kept as a field so the same listener object is attached to each confirmation dialog; only a
     * confirmation triggers the delete, and a cancel does nothing.
     */
    private ConfirmDialogFragment.ConfirmDialogListener confirmListener = new ConfirmDialogFragment.ConfirmDialogListener() {
        @Override
        public void onConfirmed(DialogFragment dialog) {
            Intrinsics.checkNotNullParameter(dialog, "dialog");
            ItemDetailFragment.onConfirmDelete(ItemDetailFragment.this);
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            Intrinsics.checkNotNullParameter(dialog, "dialog");
        }
    };

    static {
        new Companion(null);
    }

    /**
     * Static bridge that lets the dialog listener reach the private deleteItem.
     */
    public static final void onConfirmDelete(ItemDetailFragment itemDetailFragment) {
        itemDetailFragment.deleteItem();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public void clearCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    public final void setModelChangeListener(OnModelChangeListener onModelChangeListener) {
        this.listener = onModelChangeListener;
    }

    /**
     * With no fragment manager, as when the fragment is not attached, no dialog is shown and
     * nothing is deleted.
     */
    private final void showDeleteConfirm() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(R.array.item_delete_confirm);
            fragment.setListener(this.confirmListener);
            fragment.show(fragmentManager, "Confirm");
        }
    }

    private final void deleteItem() {
        // The item is cleared and the listener notified only when the store reports the delete
        // succeeded; on failure the screen stays as it was.
        if (FaDataStores.getInstance().itemStore.delete(this.item)) {
            this.item = null;
            OnModelChangeListener onModelChangeListener = this.listener;
            if (onModelChangeListener != null) {
                // With ItemDetailActivity as the listener, this sets result 96 and finishes that
                // activity.
                onModelChangeListener.onModelReloaded();
            }
        }
    }

    private final void openEditor() {
        Intent intent = new Intent(getActivity(), ItemEditActivity.class);
        Model model = this.item;
        // Throws when item is null rather than opening the editor without an id.
        Intrinsics.checkNotNull(model);
        intent.putExtra("item_id", model.getUuid());
        // Request code 99 is the value onActivityResult matches to handle the editor's outcome.
        startActivityForResult(intent, 99);
    }

    private final boolean canDelete() {
        ItemDbStore itemDbStore;
        FaDataStores instance = FaDataStores.getInstance();
        // A missing data stores instance, a missing item store, or an item the store does not
        // report as unused each hide the delete action.
        if (instance == null || (itemDbStore = instance.itemStore) == null || !itemDbStore.isUnused(this.item)) {
            return false;
        }
        return true;
    }

    private final boolean canEdit() {
        // Edit is offered when the user holds the Product update permission or FormHelper reports
        // this particular item as writable; either one is enough.
        return Entities.getInstance().hasPermission("Product", Entities.Permissions.UPDATE, true) || FormHelper.isModelWritable(this.item);
    }

    @Override
    public void onDataChanged() {
        Item model;
        String taxableText;
        // Rereads by uuid instead of trusting the held object, so edits saved elsewhere appear and
        // a deleted item comes back as null.
        if (this.item != null) {
            BaseDbStore itemDbStore = FaDataStores.getInstance().itemStore;
            Model model2 = this.item;
            Intrinsics.checkNotNull(model2);
            model = (Item) itemDbStore.get(model2.getUuid());
        } else {
            model = null;
        }
        this.item = model;
        Item item2 = model;
        // A missing item, whether deleted, never found from the arguments or gone from the store,
        // closes the host activity and skips all view updates.
        if (item2 == null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
                return;
            }
            return;
        }
        View view = this.rootView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRootView");
        }
        TextView nameView = (TextView) view.findViewById(R.id.name);
        Intrinsics.checkNotNullExpressionValue(nameView, "mRootView.findViewById(R.id.name)");
        nameView.setText(item2.getName());
        View view2 = this.rootView;
        if (view2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRootView");
        }
        TextView descriptionView = (TextView) view2.findViewById(R.id.description);
        Intrinsics.checkNotNullExpressionValue(descriptionView, "mRootView.findViewById(R.id.description)");
        descriptionView.setText(StringUtils.orDash(item2.getDescription()));
        View view3 = this.rootView;
        if (view3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRootView");
        }
        TextView partNumberView = (TextView) view3.findViewById(R.id.part_number);
        Intrinsics.checkNotNullExpressionValue(partNumberView, "mRootView.findViewById(R.id.part_number)");
        partNumberView.setText(StringUtils.orDash(item2.getPartNumber()));
        View view4 = this.rootView;
        if (view4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRootView");
        }
        TextView unitPriceView = (TextView) view4.findViewById(R.id.unit_price);
        Intrinsics.checkNotNullExpressionValue(unitPriceView, "mRootView.findViewById(R.id.unit_price)");
        // The price appears only with view permission on the Product unit_price attribute; without
        // it the view is set to GONE, so it takes no space rather than showing blank.
        if (Entities.getInstance().hasAttributePermission("Product", "unit_price", Entities.Permissions.VIEW, true)) {
            Locale locale = Locale.getDefault();
            // The value is converted to float and formatted with two decimals in the device
            // locale, so 3.456 becomes "3.46" in an English locale and "3,46" in a German one.
            String format = String.format(locale, "%.02f", Arrays.copyOf(new Object[]{Float.valueOf(item2.getUnitPrice().floatValue())}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
            unitPriceView.setText(StringUtils.orDash(format));
            unitPriceView.setVisibility(View.VISIBLE);
        } else {
            unitPriceView.setVisibility(View.GONE);
        }
        View view5 = this.rootView;
        if (view5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRootView");
        }
        TextView unitCostView = (TextView) view5.findViewById(R.id.unit_cost);
        Intrinsics.checkNotNullExpressionValue(unitCostView, "mRootView.findViewById(R.id.unit_cost)");
        // Cost follows the same permission and formatting rule as the price, keyed on the
        // unit_cost attribute.
        if (Entities.getInstance().hasAttributePermission("Product", "unit_cost", Entities.Permissions.VIEW, true)) {
            Locale locale = Locale.getDefault();
            String format = String.format(locale, "%.02f", Arrays.copyOf(new Object[]{Float.valueOf(item2.getUnitCost().floatValue())}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
            unitCostView.setText(StringUtils.orDash(format));
            unitCostView.setVisibility(View.VISIBLE);
        } else {
            unitCostView.setVisibility(View.GONE);
        }
        View view6 = this.rootView;
        if (view6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRootView");
        }
        TextView taxableView = (TextView) view6.findViewById(R.id.taxable);
        Intrinsics.checkNotNullExpressionValue(taxableView, "mRootView.findViewById(R.id.taxable)");
        // Shows the localized yes or no string rather than the raw boolean.
        if (item2.isTaxable()) {
            taxableText = getString(R.string.yes);
        } else {
            taxableText = getString(R.string.no);
        }
        taxableView.setText(taxableText);
    }

    @Override
    public void onSyncSuccess() {
        // After a successful sync the item is reread from the store and redrawn, or the activity
        // closes if the item is gone.
        onDataChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the editor request is handled here; any other request code goes to the superclass.
        if (requestCode == 99) {
            // 96 maps to onModelReloaded, which ItemDetailActivity answers by setting result 96
            // and finishing.
            if (resultCode == 96) {
                if (getActivity() instanceof OnModelChangeListener) {
                    OnModelChangeListener onModelChangeListener = (OnModelChangeListener) getActivity();
                    if (onModelChangeListener != null) {
                        onModelChangeListener.onModelReloaded();
                    }
                }
            } else if (resultCode == 95) {
                // 95 is the code ItemEditActivity.onSaved returns: the activity refreshes its
                // title, then this fragment redraws from the store. A cancelled edit matches
                // neither branch and changes nothing.
                if (getActivity() instanceof OnModelChangeListener) {
                    OnModelChangeListener onModelChangeListener2 = (OnModelChangeListener) getActivity();
                    if (onModelChangeListener2 != null) {
                        onModelChangeListener2.onModelCleared();
                    }
                }
                onDataChanged();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        // Without an item_id argument, item stays null and the first onDataChanged closes the
        // activity.
        if (arguments != null && arguments.containsKey("item_id")) {
            Bundle arguments2 = getArguments();
            Intrinsics.checkNotNull(arguments2);
            this.item = FaDataStores.getInstance().itemStore.get(arguments2.getString("item_id"));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(menuInflater, "inflater");
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_item_detail, menu);
        MenuItem findItem = menu.findItem(R.id.action_edit);
        // Visibility comes from canEdit and canDelete as they stand when the menu is created.
        if (findItem != null) {
            findItem.setVisible(canEdit());
        }
        MenuItem findItem2 = menu.findItem(R.id.action_delete);
        if (findItem2 != null) {
            findItem2.setVisible(canDelete());
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        View inflate = layoutInflater.inflate(R.layout.fragment_item_detail, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflater.inflate(R.layou\u2026detail, container, false)");
        this.rootView = inflate;
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        View view = this.rootView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRootView");
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "item");
        int itemId = menuItem.getItemId();
        // Delete and edit are handled here and return true; any other menu item goes to the
        // superclass.
        if (itemId != R.id.action_delete) {
            if (itemId != R.id.action_edit) {
                return super.onOptionsItemSelected(menuItem);
            }
            openEditor();
            return true;
        }
        showDeleteConfirm();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume rereads the item, which also covers returning from the editor or a dialog.
        onDataChanged();
    }
}
