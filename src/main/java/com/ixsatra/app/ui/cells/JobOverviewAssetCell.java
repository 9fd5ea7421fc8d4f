/*
 * Shows one asset of a job in the job overview: its name, area, site name and address, and an
 * optional count. The caller fills the cell's fields. compact chooses the smaller layout without a
 * divider, and selected drives both the background state and the arrow icon. Binding fills the
 * texts and attaches a JobActivity asset-details intent built from the job, time slot and asset,
 * so tapping the row opens that asset's details.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.ui.JobActivity;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.StringUtils;

public class JobOverviewAssetCell extends Cell {

    public Job job;
    public Asset asset;
    public TimeSlot timeSlot;
    public boolean compact;
    public boolean selected;
    public boolean showCount;
    public int count;

    @Override
    protected BackState getBackState() {
        // A selected asset gets the selected background, and any other asset is styled as
        // clickable.
        return selected ? BackState.SELECTED : BackState.CLICKABLE;
    }

    @Override
    public int getLayoutId() {
        // Resolves to the compact layout when compact is true and to the full asset layout
        // otherwise.
        return this.compact ? (compact ? R.layout.compact_job_overview_asset_cell_view : R.layout.job_overview_hauler_cell_view) : R.layout.job_overview_asset_cell_view;
    }

    public static class JobOverviewAssetCellView extends CellView<JobOverviewAssetCell> {

        private TextView assetNameText;
        private TextView locationNameText;
        private TextView locationAddressText;
        private TextView descriptionText;
        private TextView countText;
        private ImageView selectedIcon;
        private View divider;

        public JobOverviewAssetCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            descriptionText = findView(R.id.detail_text);
            assetNameText = findView(R.id.asset_name_text);
            locationNameText = findView(R.id.location_name_text);
            locationAddressText = findView(R.id.location_address_text);
            countText = findView(R.id.asset_count_text);
            selectedIcon = findView(R.id.expand_arrow);
            // The divider is looked up only for the full layout. onCellBound touches it under the
            // same check, so the compact layout needs no divider.
            if (!cell.compact)
                divider = findView(R.id.divider);
        }

        @Override
        protected void onCellBound() {
            assetNameText.setText(cell.asset.getName());
            // A null area becomes an empty string, which also hides the label container below.
            String desc = cell.asset.getArea();
            descriptionText.setText(desc == null ? "" : desc);
            ViewGroup textContainer = findView(R.id.container_asset_label);
            // findView can return null here, since the inflated layout may lack this container.
            // When present, it is hidden while the description is blank.
            if (textContainer != null)
                textContainer.setVisibility(StringUtils.isBlank(descriptionText.getText().toString()) ? View.GONE : View.VISIBLE);

            // The asset must have a location. Its name and its ', '-joined address fill the two
            // site lines.
            Location assetSite = cell.asset.getLocation();
            locationNameText.setText(assetSite.getName());
            locationAddressText.setText(assetSite.getFormattedAddress(", "));

            // When showCount is false, the count text is hidden and count is ignored. Otherwise a
            // count of 3, for example, is substituted into the job_overview_asset_count string.
            if (cell.showCount) {
                countText.setText(getResources().getString(R.string.job_overview_asset_count, cell.count));
                countText.setVisibility(View.VISIBLE);
            } else
                countText.setVisibility(View.GONE);

            if (!cell.compact)
                divider.setVisibility(cell.compact ? View.GONE : View.VISIBLE);

            setViewVisibility(selectedIcon, cell.selected ? View.VISIBLE : View.GONE);

            attachIntent(new JobActivity.JobAssetDetailsView(cell.job, cell.timeSlot, cell.asset));
        }
    }
}
