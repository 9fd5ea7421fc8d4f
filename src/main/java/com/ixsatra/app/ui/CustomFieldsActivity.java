/*
 * Hosts a CustomFieldsFragment built from the launching intent and closes as soon as the fragment
 * reports picked custom field declarations. The CustomFieldDeclarationsPicked event is itself the
 * RESULT_OK result intent, so the caller receives whatever extras it carries.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class CustomFieldsActivity extends FASinglePaneActivity {
    private FAReceiver<CustomFieldsFragment.CustomFieldDeclarationsPicked> customFieldDeclarationsReceiver = new FAReceiver<CustomFieldsFragment.CustomFieldDeclarationsPicked>() {
        @Override
        public void deliver(CustomFieldsFragment.CustomFieldDeclarationsPicked event) {
            setResult(RESULT_OK, event);
            finish();
        }
    };

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();

        registerReceiver(CustomFieldsFragment.CustomFieldDeclarationsPicked.class, customFieldDeclarationsReceiver);
    }

    /**
     * No state is restored from a saved instance.
     */
    @Override
    protected void initActivityState(Bundle savedInstanceState) {
    }

    @Override
    protected void createInitialFragment() {
        CustomFieldsFragment f = new CustomFieldsFragment();

        showFragment(f, getIntent());
    }


    @Override
    protected boolean usesDetailLayout() {
        return isUseTwoPane();
    }
}
