/*
 * Single-pane host for JobPricesFragment, which receives the launching intent. The action bar gets
 * an Up button.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class JobPricesActivity extends FASinglePaneActivity {


    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches pass the result to the superclass, whatever its code.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void initActivityState(Bundle savedInstanceState) {
    }

    @Override
    protected void createInitialFragment() {
        final Fragment fragment = new JobPricesFragment();
        showFragment(fragment, getIntent());
    }

    @Override
    protected boolean usesDetailLayout() {
        // The detail layout is used only when isSingleScreen is true.
        return isSingleScreen();
    }
}
