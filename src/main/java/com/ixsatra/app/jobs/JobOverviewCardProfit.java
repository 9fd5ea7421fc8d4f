/*
 * Shows the job's total profit on the profit card of the job overview. The figure appears only
 * when the job's type name grants view permission on both unit_cost and unit_price. The
 * constructor inflates the layout, attaches the inherited click listener to the whole card and
 * binds immediately. bindData does nothing when Selected.selectedJob is null, and it recomputes
 * the totals with Taxes.calculateJobTaxes on each bind.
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
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.Taxes;
import com.ixsatra.app.utils.UIUtils;

import java.math.BigDecimal;
import java.util.Locale;

public final class JobOverviewCardProfit extends JobOverviewCardBase {
    public JobOverviewCardProfit(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @Override
    public JobOverviewCardBase.CardId getCardId() {
        return JobOverviewCardBase.CardId.CARD_PROFIT;
    }

    public void initView(Context context) {
        setCardView(RelativeLayout.inflate(context, R.layout.job_overview_card_profit, this));
        final View viewCardView = getCardView();
        if (viewCardView != null) {
            viewCardView.setOnClickListener(getOnClickListener());
        }
        bindData();
    }

    public void bindData() {
        if (Selected.selectedJob != null) {
            final Entities entities = Entities.getInstance();
            final String typeName = Selected.selectedJob != null ? Selected.selectedJob.getTypeName() : null;
            final Entities.Permissions PERMISSION_VIEW = Entities.Permissions.VIEW;
            final String PERMISSION_UNIT_PRICE = "unit_price";
            final boolean canViewPrice = entities.hasAttributePermission(typeName, PERMISSION_UNIT_PRICE, PERMISSION_VIEW, true);
            final Entities allEntities = Entities.getInstance();
            final String gtypeName = Selected.selectedJob != null ? Selected.selectedJob.getTypeName() : null;
            final Entities.Permissions secondPermissionType = Entities.Permissions.VIEW;
            final String PERMISSION_UNIT_COST_SECOND = "unit_cost";
            // Profit needs both permissions, so a user who may view price but not cost sees
            // neither the number nor the group.
            final boolean canViewCost = allEntities.hasAttributePermission(gtypeName, PERMISSION_UNIT_COST_SECOND, secondPermissionType, true);
            // Two decimal places in the default locale; for example, 7.5 reads 7.50, or 7,50 where
            // the locale uses a decimal comma.
            String cardFormatted = "%.2f";
            final View viewCardView = getCardView();
            TextView labelProfitProfitValue = viewCardView != null ? (TextView) viewCardView.findViewById(R.id.label_profit_value) : null;
            // Both checks must pass before taxes are computed; otherwise the label keeps its
            // previous text.
            if (labelProfitProfitValue != null && canViewCost && canViewPrice) {
                final Taxes.TaxResult taxes = Taxes.calculateJobTaxes(Selected.selectedJob);
                final Locale defaultPerLocale = Locale.getDefault();
                final Object[] value = {taxes != null ? taxes.getTotalProfit() : null};
                final String profitString = String.format(defaultPerLocale, cardFormatted, value);
                labelProfitProfitValue.setText(profitString);
                // A null tax result or profit counts as zero. Only a profit strictly above zero
                // gets the enabled color, so a loss such as -3.20 and a break-even 0.00 both use
                // the disabled color.
                final BigDecimal totalValue = taxes != null && taxes.getTotalProfit() != null ? taxes.getTotalProfit() : BigDecimal.ZERO;
                final int colorValue = (totalValue != null && totalValue.compareTo(BigDecimal.ZERO) > 0) ?
                    getColorEnabled() : getColorDisabled();
                labelProfitProfitValue.setTextColor(colorValue);
            }
            final View viewCardViewGroup = getCardView();
            ViewGroup profitGroup = viewCardViewGroup != null ? (ViewGroup) viewCardViewGroup.findViewById(R.id.card_profit_group) : null;
            if (profitGroup != null) {
                // Uses the same combined permission as the label, so the group is hidden whenever
                // either permission is missing.
                profitGroup.setVisibility(UIUtils.Companion.toVisibility(canViewCost && canViewPrice));
            }
        }
    }
}
