/*
 * Shows the selected job's total cost, taken from Taxes.calculateJobTaxes, when the user holds
 * VIEW permission on the unit_cost attribute for the job's type. The constructor inflates
 * lo_jo_cost into the card, attaches the base click listener and renders once through updateCost.
 * updateCost reads Selected.selectedJob on each call, so it has to run again when the selection
 * changes.
 */
package com.ixsatra.app.jobs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.Taxes;
import com.ixsatra.app.utils.UIUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;

public final class JobOverviewCardCost extends JobOverviewCardBase {

    public JobOverviewCardCost(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflateCard(context);
    }

    @Override
    public final CardId getCardId() {
        return CardId.CARD_COST;
    }

    public void inflateCard(Context context) {
        this.setCardView(RelativeLayout.inflate(context, R.layout.lo_jo_cost, this));
        View cv = this.getCardView();
        if (cv != null) {
            cv.setOnClickListener(this.getOnClickListener());
        }
        this.updateCost();
    }

    /**
     * Show the selected job's total cost if the user may view unit costs.
     */
    public void updateCost() {
        // With no selected job nothing is changed, and the views keep what the last update set.
        if (Selected.selectedJob != null) {
            Entities entities = Entities.getInstance();
            Job job = Selected.selectedJob;
            boolean canViewCost = entities.hasAttributePermission(job != null ? job.getTypeName() : null,
                    "unit_cost",
                    Entities.Permissions.VIEW, true);

            TextView tv = null;
            View cv = this.getCardView();
            if (cv != null) {
                tv = cv.findViewById(R.id.jo_cost_total);
            }

            // Text and colour are written only when the permission is held. Without it, the inner
            // group is hidden below, so the old value is not visible.
            if (tv != null && canViewCost) {
                Taxes.TaxResult jobTaxes = Taxes.calculateJobTaxes(Selected.selectedJob);
                Locale locale = Locale.getDefault();
                String fmt = "%.2f";
                Object[] objArr = new Object[]{jobTaxes != null ? jobTaxes.getTotalCost() : null};
                // The total is formatted with two decimals in the device locale; for example, 12.5
                // becomes 12.50, or 12,50 in a locale that uses decimal commas.
                String s = String.format(locale, fmt, Arrays.copyOf(objArr, objArr.length));

                tv.setText(s);
                BigDecimal totalCost = jobTaxes != null ? jobTaxes.getTotalCost() : null;
                if (totalCost == null) {
                    totalCost = BigDecimal.ZERO;
                }
                // Only a total above zero gets the enabled colour. Zero, negative and missing
                // totals get the disabled colour; for example, 0.00 is shown in the disabled
                // colour.
                tv.setTextColor(totalCost.compareTo(BigDecimal.ZERO) > 0 ? this.getColorEnabled() : this.getColorDisabled());
            }

            cv = this.getCardView();
            if (cv != null) {
                ViewGroup vg = cv.findViewById(R.id.jo_cost_inner);
                if (vg != null) {
                    // The whole cost group follows the permission, so a user without it sees no
                    // cost row at all.
                    vg.setVisibility(UIUtils.Companion.toVisibility(canViewCost));
                }
            }
        }
    }
}
