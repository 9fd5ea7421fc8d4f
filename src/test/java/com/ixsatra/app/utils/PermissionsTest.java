/*
 * Loads entity settings into the shared application Settings and checks how Entities and
 * FAWorkflowPermissions answer permission and workflow questions. An explicit entry overrides the
 * default the caller passes, and a missing entry falls back to that default.
 */
package com.ixsatra.app.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsatra.app.FAApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test
    public void entityPermissionsAndWorkflowsFallBackToTheirDefaults() throws Exception {
        FAApplication.getSettings().setEntities(new JSONObject()
                .put("Job", new JSONObject()
                        .put("workflows", new JSONObject().put("enable_edit_time_log", true))
                        .put("permissions", new JSONObject().put("delete", false))));
        Entities entities = Entities.getInstance();

        // With the workflow flag set, the argument still flips the answer: false gives true and
        // true gives false.
        assertTrue(FAWorkflowPermissions.isEditTimeLogEnabled(false));
        assertFalse(FAWorkflowPermissions.isEditTimeLogEnabled(true));
        // No enable_edit_scheduled_dt entry is configured, so null yields false.
        assertFalse(FAWorkflowPermissions.isEditScheduledDtEnabled(null));
        // Delete is explicitly false, so the default of true is ignored. Create is absent, so the
        // default applies.
        assertFalse(entities.hasPermission("Job", Entities.Permissions.DELETE, true));
        assertTrue(entities.hasPermission("Job", Entities.Permissions.CREATE, true));
        // An empty entity name gives false even though the default is true.
        assertFalse(entities.hasPermission("", Entities.Permissions.VIEW, true));
        // Quote has no settings at all, so the default is returned.
        assertTrue(entities.isWorkflowEnabled("Quote", "enable_add_items", true));
    }
}
