package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsatra.app.Exceptions;
import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IAccomplishedDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.interfaces.ITaskGroupDataStore;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.data.models.TaskGroup;
import com.ixsatra.app.data.models.TaxedModel;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.SearchUtils;
import com.ixsatra.app.utils.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store for task groups. Each entry in a group's tasks JSON carries task_ref, position, products
 * and optional description, price, cost and attachments.
 */
public class TaskGroupDbStore extends BaseDbStore<TaskGroup> implements ITaskGroupDataStore<TaskGroup> {
    protected TaskGroupDbStore(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected Class<TaskGroup> getEntityClass() {
        return TaskGroup.class;
    }


    @Override
    protected Map<String, Object> getValues(TaskGroup entity) {
        Map<String, Object> values = new HashMap<String, Object>(4);
        values.put("uuid", entity.getUuid());
        values.put("name", entity.getName());
        values.put("tasks", entity.getTasks());
        return values;
    }

    @Override
    protected String getOrderBy() {
        return StringUtils.getFormattedString(R.string.order_by_name, "name");
    }

    /**
     * Creates accomplished tasks, with their materials, on the job from the tasks of the task group.
     * @param taskGroup the task group to take the tasks from
     * @param job the job to add the accomplished tasks to
     * @return the created accomplished tasks
     */
    public List<Accomplished> instantiateTaskGroup(TaskGroup taskGroup, Job job, String assetUuid) throws Exceptions.TaskGroupInconsistencyException {
        // A missing task or item throws, and a JSONException ends the loop early. In both cases
        // the accomplished tasks and materials already created for earlier entries stay in place.
        List newlyAccomplishedTasks = new ArrayList<>();
        FaDataStores dataStores = FaDataStores.getInstance();
        // Group positions are offsets after the job's existing tasks. With 3 tasks already on the
        // job, entries at positions 0 and 2 become 3 and 5.
        try {
            // Start position starts after the end of the existing accomplished tasks
            int startPosition = dataStores.accomplishedStore.getAllForJob(job.getUuid(), IAccomplishedDataStore.AssetInfoMode.IGNORE).getCount();

            // Convert the tasks list from the task group into JSON objects
            List<JSONObject> tasks = JsonUtils.toJsonObjectList(taskGroup.getTasks());
            // Iterate over the list and create an instance of each
            for(JSONObject taskJson : tasks) {
                // getString throws when task_ref is absent, which stops the whole group and
                // returns only what was created so far.
                String taskRef = taskJson.getString("task_ref");
                Task task = dataStores.taskStore.get(taskRef);
                if (task == null) {
                    String message = String.format("Task group %s references missing task %s", taskGroup.getName(), taskRef);
                    throw new Exceptions.TaskGroupInconsistencyException(message);
                }

                // Generate the accomplished task
                int position = startPosition + taskJson.getInt("position");
                JSONArray attachments = taskJson.optJSONArray("attachments");
                String description;
                // Both an absent description and a JSON null one give null. The task's own
                // description is never copied.
                if(taskJson.has("description")) {
                    description = taskJson.isNull("description") ? null : taskJson.optString("description");
                }else{
                    description = null;
                }
                // Take unit_cost or cost over the task's own unit cost
                BigDecimal unitCost = task.getUnitCost();
                // unit_cost wins over cost. Once either key is present, the task's own cost is no
                // longer used, and ZERO is the fallback passed to optBigDecimal.
                if(taskJson.has("unit_cost")) {
                    unitCost = JsonUtils.optBigDecimal(taskJson,"unit_cost", BigDecimal.ZERO);
                }
                else if (taskJson.has("cost")) {
                    unitCost = JsonUtils.optBigDecimal(taskJson,"cost", BigDecimal.ZERO);
                }
                // Take unit_price or price over the task's own unit price
                BigDecimal unitPrice = task.getUnitPrice();
                // unit_price wins over price, with the same fallback rule as cost.
                if(taskJson.has("unit_price")) {
                    unitPrice = JsonUtils.optBigDecimal(taskJson,"unit_price", BigDecimal.ZERO);
                }
                else if (taskJson.has("price")) {
                    unitPrice = JsonUtils.optBigDecimal(taskJson,"price", BigDecimal.ZERO);
                }
                // Assign the current personnel when they are on the crew but the job is not assigned to them
                String myPersonnel = job.isCrewMemberAssigned(getSettings().getUserUuid()) && !job.isAssignedToCurrentUser()
                        && FAWorkflowPermissions.isSelfAssignTasksEnabled(job.isQuote()) ? getSettings().getUserUuid() : null;
                // The personnel reference is null unless the user is on the crew, the job is not
                // assigned to them and self-assign is on. Custom fields come from the task, not
                // from the group entry. assetUuid may be null.
                Model model = dataStores.accomplishedStore.insertAccomplished(job.getUuid(), taskRef, assetUuid, myPersonnel,
                                                       position, false, description, unitPrice, unitCost,
                                                       attachments, task.getCustomFields());
                newlyAccomplishedTasks.add(model);
                // First take the items from the task group and augment them, generating the
                // item attached to the accomplished task
                List<JSONObject> taskGroupTaskItems = JsonUtils.toJsonObjectList(taskJson.getJSONArray("products"));
                // Every entry needs a products array, because getJSONArray throws when it is
                // absent. An empty array adds no materials.
                for(JSONObject taskGroupItem : taskGroupTaskItems) {
                    String itemRef = taskGroupItem.getString("product_ref");
                    // A missing item throws only after the accomplished task for this entry has
                    // already been created.
                    TaxedModel item = dataStores.itemStore.get(itemRef);
                    if (item == null) {
                        String message = String.format("Task group %s references missing item %s", taskGroup.getName(), itemRef);
                        throw new Exceptions.TaskGroupInconsistencyException(message);
                    }
                    // Take unit_cost or cost over the item's own unit cost
                    BigDecimal TgUnitCost = item.getUnitCost();
                    // Item cost and price follow the same precedence as the task values above.
                    if(taskGroupItem.has("unit_cost")) {
                        TgUnitCost = JsonUtils.optBigDecimal(taskGroupItem,"unit_cost", BigDecimal.ZERO);
                    }
                    else if (taskGroupItem.has("cost")) {
                        TgUnitCost = JsonUtils.optBigDecimal(taskGroupItem,"cost", BigDecimal.ZERO);
                    }
                    // Take unit_price or price over the item's own unit price
                    BigDecimal TgUnitPrice = item.getUnitPrice();
                    if(taskGroupItem.has("unit_price")) {
                        TgUnitPrice = JsonUtils.optBigDecimal(taskGroupItem,"unit_price", BigDecimal.ZERO);
                    }
                    else if (taskGroupItem.has("price")) {
                        TgUnitPrice = JsonUtils.optBigDecimal(taskGroupItem,"price", BigDecimal.ZERO);
                    }
                    BigDecimal quantity = JsonUtils.optBigDecimal(taskGroupItem, "quantity", BigDecimal.ONE); // Quantity falls back to 1
                    JSONArray customFields = taskGroupItem.optJSONArray("custom_fields");
                    // Materials are tied to the accomplished task just created, through its uuid.
                    dataStores.bindStore.createBind(model.getUuid(), itemRef, quantity, TgUnitPrice, TgUnitCost, customFields);
                }
            }
        } catch(JSONException jex) {
            // JSON errors are recorded rather than thrown, so the caller gets a partial list.
            CrashReporting.recordException(jex);
        }
        return newlyAccomplishedTasks;
    }

    /**
     * Creates the accomplished tasks of a task group on a job
     * @param taskGroup the task group to create from the list of tasks within
     * @param job the job to add the accomplished tasks to
     * @return the created accomplished tasks
     */
    @Override
    public List<Accomplished> getAccomplishedForGroup(TaskGroup taskGroup, Job job) throws Exceptions.TaskGroupInconsistencyException{
        // No asset is passed on this path.
        return instantiateTaskGroup(taskGroup, job, null);
    }


    /**
     * Search for task groups that contain the input query string
     * @param query query string to match
     * @return iterable set of items
     */
    public IResultIterator<TaskGroup> searchTaskGroups(String query) {
        // Only the name column is matched.
        SearchUtils.SearchData searchData = SearchUtils.buildLikeClause(query, new String[]{"name"});
        // Perform the actual search
        Cursor cursor = getDatabase().query(getTableName(), getColumns(),
                searchData.getSql(), searchData.getArgs(), getGroupBy(),
                getHaving(),getOrderBy());
        return this.createIterator(cursor);
    }

    /**
     * Search for task groups that contain the input query string
     * @param query query string to match
     * @return raw result cursor
     */
    public Cursor searchTaskGroupsLimited(String query, int limit) {
        // The caller must close the returned cursor.
        SearchUtils.SearchData searchData = SearchUtils.buildLikeClause(query, new String[]{"name"});
        // Perform the actual search
        return getDatabase().query(getTableName(), getColumns(),
                searchData.getSql(), searchData.getArgs(), getGroupBy(),
                getHaving(),getOrderBy(), "" + limit);
    }

    /**
     * Sets the current timestamp on each attachment
     * of a task group.
     * @param taskGroup the task group whose attachments are stamped
     */
    public void stampAttachmentTimes(TaskGroup taskGroup){
        // This changes the attachment objects inside the group's tasks array in place. Every
        // attachment gets the same time in seconds, so 12,345 ms becomes 12. Entries that are not
        // JSON objects are skipped.
        try{
            JSONArray tasks = taskGroup.getTasks();
            long timestamp = new Date().getTime() / 1000;
            if (tasks != null) {
                for (int i = 0, count = tasks.length(); i < count; i++) {
                    JSONObject task = tasks.optJSONObject(i);
                    if (task != null) {
                        JSONArray attachments = task.optJSONArray("attachments");
                        if (attachments != null) {
                            for (int ii = 0, attCount = attachments.length(); ii < attCount; ii++) {
                                JSONObject att = attachments.optJSONObject(ii);
                                if (att != null) {
                                    att.put("created_at",timestamp);
                                }
                            }
                        }
                    }
                }
            }
        }catch (JSONException jex){
            // Errors are only printed, and attachments stamped before the error keep their new
            // times.
            jex.printStackTrace();
        }
    }
}
