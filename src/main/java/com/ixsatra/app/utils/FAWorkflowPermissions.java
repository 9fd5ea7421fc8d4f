/*
 * Answers whether workflow features are switched on by asking the shared Entities instance about a
 * named flag for an entity name. Checks that take a job pass the job's type name and return false
 * for a null job before any lookup. The boolean variants pass "Quote" or "Job" instead, and a few
 * checks pass a fixed entity name. The third argument to isWorkflowEnabled is true for the add and
 * remove checks on items, tasks and task groups and for labor rates, and false for every other
 * check.
 */
package com.ixsatra.app.utils;

import com.ixsatra.app.data.models.Job;

public class FAWorkflowPermissions {
    /**
     * Fetched once when the class loads, so every check queries that one Entities instance.
     */
    private static final Entities entities = Entities.getInstance();

    public static boolean isEditScheduledDtEnabled(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_edit_scheduled_dt", false);
    }

    /**
     * isQuote only chooses the entity name: true asks about "Quote", false about "Job". No job
     * type is involved.
     */
    public static boolean isEditTimeLogEnabled(boolean isQuote) {
        String entityName = isQuote ? "Quote" : "Job";
        return entities.isWorkflowEnabled(entityName, "enable_edit_time_log", false);
    }

    public static boolean isSelfAssignTasksEnabled(boolean isQuote) {
        String entityName = isQuote ? "Quote" : "Job";
        return entities.isWorkflowEnabled(entityName, "enable_self_assign_tasks", false);
    }

    public static boolean isTaskControlEnabled(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_task_control", false);
    }

    /**
     * Reads the same flag as isTravelFromActiveStateEnabledForType, but it is keyed by the job's
     * own type name rather than by "Quote" or "Job".
     */
    public static boolean isTravelFromActiveStateEnabledForJob(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_travel_from_active_state", false);
    }

    public static boolean isTravelFromActiveStateEnabledForType(boolean isQuote) {
        String entityName = isQuote ? "Quote" : "Job";
        return entities.isWorkflowEnabled(entityName, "enable_travel_from_active_state", false);
    }

    public static boolean canAddAssets(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_add_assets", false);
    }

    /**
     * Passes true rather than false as the third argument, unlike the asset checks. A null job
     * still gives false.
     */
    public static boolean canAddItems(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_add_items", true);
    }

    public static boolean canAddTaskGroups(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_add_taskgroups", true);
    }

    public static boolean canAddTasks(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_add_tasks", true);
    }

    public static boolean isAutoInvoiceEnabled(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_auto_invoice", false);
    }

    public static boolean isCrewStateControlEnabled(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_crew_state_control", false);
    }

    public static boolean canUseLaborRates(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_labor_rates", true);
    }

    public static boolean canLinkAssetsToTasks(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_link_assets_to_tasks", false);
    }

    public static boolean canUnlinkAssetsFromTasks(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_unlink_assets_from_tasks", false);
    }

    public static boolean canRemoveItems(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_remove_items", true);
    }

    public static boolean canRemoveTasks(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_remove_tasks", true);
    }

    /**
     * Takes no job and always queries the "Quote" entity.
     */
    public static boolean isQuoteAcceptEnabled() {
        return entities.isWorkflowEnabled("Quote", "enable_accept", false);
    }

    public static boolean isQuoteRejectEnabled() {
        return entities.isWorkflowEnabled("Quote", "enable_reject", false);
    }

    public static boolean isTravelTimeEnabled(Job job) {
        if (job == null) {
            return false;
        }
        return entities.isWorkflowEnabled(job.getTypeName(), "enable_travel_time", false);
    }

    /**
     * Queries the "Customer" entity with the flag "get_history", the only flag here without the
     * enable_ prefix.
     */
    public static boolean isCustomerHistoryEnabled() {
        return entities.isWorkflowEnabled("Customer", "get_history", false);
    }
}
