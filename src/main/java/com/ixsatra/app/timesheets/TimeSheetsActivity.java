/*
 * Hosts the timesheets screen by overriding the base activity's hooks for title, an empty
 * subtitle, the alternate layout flag and whether a navigation drawer is shown. onPostInit commits
 * the single TimeSheetsFragment into the content frame, and the sync menu item is forwarded to
 * that same instance.
 */
package com.ixsatra.app.timesheets;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixsatra.app.R;
import com.ixsatra.app.base.BaseActivity;
import com.ixsatra.app.utils.SystemUtils;

import org.json.JSONException;

import kotlin.jvm.internal.Intrinsics;

public final class TimeSheetsActivity extends BaseActivity {
    /**
     * Created once per activity, so the instance committed in onPostInit is the one that receives
     * startSync.
     */
    private final TimeSheetsFragment timeSheetsFragment = new TimeSheetsFragment();

    public TimeSheetsActivity() throws JSONException {
    }

    @Override
    public String getTitleText() {
        String string = getString(R.string.timesheets_title);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.timesheets_title)");
        return string;
    }

    @Override
    public String getSubtitleText() {
        return "";
    }

    @Override
    public boolean useAlternateLayout() {
        return true;
    }

    @Override
    public void refreshData() {
    }

    @Override
    public void onPostInit() {
        Bundle bundle = new Bundle();
        // An empty Bundle is attached before the fragment is committed, so the fragment gets
        // arguments even though none are set.
        this.timeSheetsFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, this.timeSheetsFragment)
                .commit();
    }

    @Override
    public boolean hasNavigationDrawer() {
        // Phones get the drawer; tablets return false.
        return !SystemUtils.isTablet(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "item");
        // Any item other than sync goes to the base class; sync is consumed here and reports true.
        if (menuItem.getItemId() != R.id.sync) {
            return super.onOptionsItemSelected(menuItem);
        }
        this.timeSheetsFragment.startSync();
        return true;
    }
}
