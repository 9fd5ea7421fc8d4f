/*
 * Summarises a task group in one row: its name, how many tasks it holds, and the total number of
 * attachments and products across those tasks. Binding walks the group's task JSON, counting each
 * task object and adding the lengths of its attachments and products arrays. It then fills the
 * three text views and hands the cell's click listener to the row.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.TaskGroup;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskGroupRowCell extends Cell {
	public View.OnClickListener clickListener;
	public TaskGroup group;

	// MARK: Cell overrides
	@Override
	public int getLayoutId() {
		return R.layout.cell_task_group_row;
	}

	// MARK: CellView
	public static class TaskGroupRowCellView extends CellView< TaskGroupRowCell > {

		private TextView titleView;
		private TextView countView;
		private TextView detailsView;

		public TaskGroupRowCellView(Cell c, Context context, ViewGroup container) {
			super(c, context, container);
		}

		@Override
		protected void onCreateViews() {
			titleView = findView(R.id.title);
			countView = findView(R.id.tasks);
			detailsView = findView(R.id.details);
		}

		@Override
		public void onCellBound() {
			// The counters start at zero, so if parsing throws partway through, the row shows the
			// counts gathered so far. Example: two tasks with 1 and 2 attachments and with 0 and 3
			// products give tasks 2, aps 3 and products 3.
			int tasks = 0;
			int aps = 0;
			int products = 0;

			try {
				JSONArray jArrayGroup = cell.group.getTasks();
				List<JSONObject> jObjects = JsonUtils.toJsonObjectList(jArrayGroup);
				for (JSONObject jObject : jObjects) {
					tasks += 1;

					// A task without an attachments array adds nothing, because the empty default
					// array has length 0.
					JSONArray jArrayApps = JsonUtils.optJsonArray(jObject, "attachments", new JSONArray());
					aps += jArrayApps.length();

					JSONArray jArrayProducts = JsonUtils.optJsonArray(jObject, "products", new JSONArray());
					products += jArrayProducts.length();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			titleView.setText(cell.group.getName());
			// getQuantityString picks the singular or plural form from the count, and
			// String.format then puts that same count into the chosen form.
			String tasksString = getContext().getResources().getQuantityString(R.plurals.plurals_task, tasks);
			countView.setText(String.format(tasksString, tasks));
			// Products come before attachments in the format arguments.
			detailsView.setText(getContext().getString(R.string.group_content, products, aps));

			// Set on every binding, so the row always uses the listener of the cell currently
			// bound.
			setOnClickListener(cell.clickListener);
		}
	}
}
