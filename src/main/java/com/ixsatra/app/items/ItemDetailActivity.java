/*
 * Hosts the detail screen for one item looked up by the "item_id" intent extra. onPreInit loads
 * the item from the item store and finishes when it is absent. onPostInit then adds an
 * ItemDetailFragment that carries the item's uuid and uses this activity as its model-change
 * listener. The fragment calls onModelReloaded after a delete or a 96 result from the editor,
 * which closes this activity with result 96. It calls onModelCleared after a save, which rereads
 * the item to refresh the action bar title.
 */
package com.ixsatra.app.items;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.ixsatra.app.R;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.base.BaseActivity;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.listeners.OnModelChangeListener;
import com.ixsatra.app.utils.ModelUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ItemDetailActivity extends BaseActivity implements OnModelChangeListener {
    private Item item;

    static {
        new Companion(null);
    }

    @Override
    public boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    public String getTitleText() {
        String name;
        Item item2 = item;
        // Yields an empty string when either the item or its name is null, so the title text is
        // never null.
        return (item2 == null || (name = item2.getName()) == null) ? "" : name;
    }

    @Override
    public String getSubtitleText() {
        return "";
    }

    @Override
    public void onPreInit() {
        String id = getIntent().getStringExtra("item_id");
        // A missing extra or an unknown id leaves item null, and the activity then finishes
        // instead of building the detail view.
        item = FaDataStores.getInstance().itemStore.get(id);
        getIntent().getBooleanExtra("two_panel", false);
        if (item == null) {
            finish();
        }
    }

    @Override
    public void onPostInit() {
        Bundle bundle = new Bundle();
        Item item2 = item;
        // Passes only the uuid; the fragment looks the item up again in the store in its own
        // onCreate.
        bundle.putString("item_id", item2 != null ? item2.getUuid() : null);
        ItemDetailFragment newFragment = new ItemDetailFragment();
        // Registering this activity is how the fragment's delete path reaches onModelReloaded
        // below.
        newFragment.setModelChangeListener(this);
        newFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.job_times_container, newFragment).commit();
    }

    @Override
    public void refreshData() {
        // Replaces the held item with whatever ModelUtils.reloadModel returns for it.
        item = (Item) ModelUtils.reloadModel(item);
    }

    @Override
    public void onModelCleared() {
        String id = getIntent().getStringExtra("item_id");
        // Rereads the item from the store by the original extra rather than using the field, so
        // the title shows the freshly saved name; the field itself is left unchanged.
        Item item2 = FaDataStores.getInstance().itemStore.get(id);
        if (item2 != null) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(item2.getName());
            }
        }
    }

    @Override
    public void onModelReloaded() {
        // Hands result 96 back to whatever started this activity, then closes it.
        setResult(96);
        finish();
    }

    @Override
    public void onModelChanged(String modelUuid) {
        Intrinsics.checkNotNullParameter(modelUuid, "modelUuid");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(2130772065, 2130772066);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        View detailContainer = findViewById(R.id.item_detail_container);
        // Only when recreated from saved state: if the current layout contains
        // item_detail_container the activity finishes, and the orientation check below does not
        // affect that outcome.
        if (bundle != null) {
            Context appContext = FAApplication.getContext();
            Intrinsics.checkNotNullExpressionValue(appContext, "FAApplication.getContext()");
            Resources resources = appContext.getResources();
            Intrinsics.checkNotNullExpressionValue(resources, "FAApplication.getContext().resources");
            if (resources.getConfiguration().orientation != 0) {
                // the orientation does not decide whether the activity finishes
            }
            if (detailContainer != null) {
                finish();
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
