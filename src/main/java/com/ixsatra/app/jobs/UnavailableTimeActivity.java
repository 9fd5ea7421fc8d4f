/*
 * Hosts the unavailable-time detail fragment. onPostInit reads the entry uuid and the row uuid
 * from the launching intent and closes the screen if either is missing. Otherwise it places a new
 * fragment for them in the host container under a fixed tag, replacing any fragment already there.
 * The title comes from a string resource, there is no subtitle or navigation drawer, and
 * refreshData does nothing.
 */
package com.ixsatra.app.jobs;

import com.ixsatra.app.R;
import com.ixsatra.app.base.BaseActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UnavailableTimeActivity extends BaseActivity {
    /**
     * Both extras must be sent as strings; onPostInit finishes the activity if either is absent.
     */
    public static final String ROW_UUID_EXTRA = "unavailable_time_row_uuid";
    public static final String UUID_EXTRA = "unavailable_time_uuid";
    private final String fragmentTag = "unavailable_time_fragment";

    static {
        new Companion(null);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public String getSubtitleText() {
        return null;
    }

    @Override
    public String getTitleText() {
        String string = getResources().getString(R.string.ut_title);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.string.ut_title)");
        return string;
    }

    @Override
    public boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    public void onPostInit() {
        String uuid = getIntent().getStringExtra(UUID_EXTRA);
        String rowUuid = getIntent().getStringExtra(ROW_UUID_EXTRA);
        if (uuid == null || rowUuid == null) {
            finish();
            return;
        }
        UnavailableTimeFragment newInstance = UnavailableTimeFragment.FACTORY.newInstance(uuid, rowUuid);
        getSupportFragmentManager().beginTransaction().replace(R.id.host, newInstance, this.fragmentTag).commit();
    }

    @Override
    public void refreshData() {
    }
}
