/*
 * Edits one item chosen by the "item_id" extra. It looks the item up and finishes at once if the
 * item is missing. Otherwise it sets up a toolbar with a fixed title and no up button, and on a
 * fresh start adds an ItemEditFragment carrying the item's uuid. The fragment reports back through
 * IItemEditListener, and the two callbacks close the activity with result 95 after a save or
 * RESULT_CANCELED after a cancel.
 */
package com.ixsatra.app.items;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Item;

import com.ixsatra.app.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ItemEditActivity extends AppCompatActivity implements ItemEditFragment.IItemEditListener {
    private Item item;

    static {
        new Companion(null);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_single_fragment);
        String id = getIntent().getStringExtra("item_id");
        Item item2 = FaDataStores.getInstance().itemStore.get(id);
        this.item = item2;
        // Returns before any toolbar or fragment setup, so no editor is shown for an unknown id.
        if (item2 == null) {
            finish();
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
            }
            if (supportActionBar != null) {
                supportActionBar.setTitle(getString(R.string.item_edit_title));
            }
        }
        // Only when not restored from saved state; on recreation the fragment manager brings back
        // the existing fragment, and adding another would stack a second editor.
        if (bundle == null) {
            Bundle bundle2 = new Bundle();
            Item item3 = this.item;
            Intrinsics.checkNotNull(item3);
            bundle2.putString("item_id", item3.getUuid());
            ItemEditFragment itemEditFragment = new ItemEditFragment();
            itemEditFragment.setArguments(bundle2);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, itemEditFragment).commit();
        }
    }

    @Override
    public void onSaved() {
        // ItemDetailFragment.onActivityResult treats 95 as a save, which triggers a title refresh
        // and a redraw of the detail view.
        setResult(95);
        finish();
    }

    @Override
    public void onCancel() {
        // The detail fragment matches this result in neither of its branches, so the detail view
        // stays unchanged.
        setResult(RESULT_CANCELED);
        finish();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
