/*
 * Shows the job's total price including tax on the price card of the job overview, gated by the
 * unit_price view permission for the job's type name. The constructor inflates the layout, sets
 * the inherited click listener on the whole card and binds at once. bindData does nothing when
 * Selected.selectedJob is null, and it calls Taxes.calculateJobTaxes afresh on each bind.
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

public final class JobOverviewCardPrice extends JobOverviewCardBase {
    public JobOverviewCardPrice(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @Override
    public JobOverviewCardBase.CardId getCardId() {
        return JobOverviewCardBase.CardId.CARD_PRICE;
    }

    public void initView(Context context) {
        setCardView(RelativeLayout.inflate(context, R.layout.job_overview_card_price, this));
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
            // canViewPrice alone decides whether the amount is written and whether the price group
            // is visible.
            final boolean canViewPrice = entities.hasAttributePermission(typeName, PERMISSION_UNIT_PRICE, PERMISSION_VIEW, true);
            final Entities allEntities = Entities.getInstance();
            final String gtypeName = Selected.selectedJob != null ? Selected.selectedJob.getTypeName() : null;
            final Entities.Permissions secondPermissionType = Entities.Permissions.VIEW;
            final String PERMISSION_UNIT_COST_SECOND = "unit_cost";
            allEntities.hasAttributePermission(gtypeName, PERMISSION_UNIT_COST_SECOND, secondPermissionType, true);
            // Two decimal places in the default locale, so 12.5 reads 12.50, or 12,50 where the
            // locale uses a decimal comma.
            String formatted = "%.2f";
            final View viewCardViewThree = getCardView();
            TextView labelPricePriceValue = viewCardViewThree != null ? (TextView) viewCardViewThree.findViewById(R.id.label_price_value) : null;
            // Without the permission the label text is left untouched; only the group visibility
            // below hides it.
            if (labelPricePriceValue != null && canViewPrice) {
                final Taxes.TaxResult taxes = Taxes.calculateJobTaxes(Selected.selectedJob);
                final Locale defaultPerLocale = Locale.getDefault();
                final Object[] value = {taxes != null ? taxes.getTotalPriceWithTax() : null};
                final String priceString = String.format(defaultPerLocale, formatted, value);
                labelPricePriceValue.setText(priceString);
                // A missing tax result or total counts as zero, and only a total above zero gets
                // the enabled color; for example, 0.00 and -4.00 both use the disabled color.
                final BigDecimal totalValue = taxes != null && taxes.getTotalPriceWithTax() != null ? taxes.getTotalPriceWithTax() : BigDecimal.ZERO;
                final int colorValue = (totalValue != null && totalValue.compareTo(BigDecimal.ZERO) > 0) ?
                    getColorEnabled() : getColorDisabled();
                labelPricePriceValue.setTextColor(colorValue);
            }
            final View viewCardViewGroup = getCardView();
            ViewGroup priceGroup = viewCardViewGroup != null ? (ViewGroup) viewCardViewGroup.findViewById(R.id.card_price_group) : null;
            if (priceGroup != null) {
                // Visibility is set whenever the group exists, whether or not the value label was
                // found.
                priceGroup.setVisibility(UIUtils.Companion.toVisibility(canViewPrice));
            }
        }
    }
}
