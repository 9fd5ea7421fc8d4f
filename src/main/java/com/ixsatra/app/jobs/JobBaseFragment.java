/*
 * Base class for job screens that keeps an optional view cache and clears it each time the
 * fragment's view is destroyed, after the parent's own teardown.
 */
package com.ixsatra.app.jobs;

import com.ixsatra.app.base.AttachmentsBaseFragment;

import java.util.HashMap;

public abstract class JobBaseFragment extends AttachmentsBaseFragment {
    private HashMap viewCache;

    public void clearCache() {
        HashMap hashMap = viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }
}
