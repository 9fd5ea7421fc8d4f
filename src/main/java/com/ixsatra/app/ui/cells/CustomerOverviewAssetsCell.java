/*
 * Shows how many assets a customer has in a clickable cell that opens the customer's assets when
 * tapped and shows an indicator image when selected.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.ui.CustomerAssetsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;

import java.text.MessageFormat;

public class CustomerOverviewAssetsCell extends Cell {

    public Customer customer;
    public int assetCount;
    public boolean selected;

    @Override
    public int getLayoutId() {
        return R.layout.cell_customer_overview_assets;
    }

    @Override
    protected BackState getBackState() {
        // Selected cells use the selected background and all others the clickable one.
        return selected ? BackState.SELECTED : BackState.CLICKABLE;
    }

    public static class CustomerOverviewAssetsCellView extends CellView<CustomerOverviewAssetsCell> {

        private TextView countText;
        private ImageView chevron;

        public CustomerOverviewAssetsCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCellBound() {
            // MessageFormat formats the int with the default locale's number format, so with a
            // pattern using {0} a count of 1234 shows as 1,234 in English locales.
            countText.setText(MessageFormat.format(getResources().getString(R.string.textAssetsCount), cell.assetCount));
            setViewVisibility(chevron, cell.selected ? View.VISIBLE : View.GONE);

            // The intent is attached to the whole cell and carries the customer.
            attachIntent(new CustomerAssetsFragment.CustomerAssetsView(cell.customer));
        }

        @Override
        protected void onCreateViews() {
            countText = findView(R.id.countText);
            chevron = findView(R.id.customerListCheckmark);
        }
    }
}
