/*
 * Adds a unit price and cost, a taxable flag and two tax indexes to an owned model. getTaxRate
 * adds the rates of both indexes through Taxes. The price getters round to cents and turn a null
 * into zero, so callers never see a null amount.
 */
package com.ixsatra.app.data.models;

import com.ixsatra.app.utils.DecimalUtils;
import com.ixsatra.app.utils.Taxes;

import java.math.BigDecimal;

public abstract class TaxedModel extends OwnedModel {

    protected BigDecimal unitPrice;
    protected BigDecimal unitCost;

    protected boolean taxable;
    protected int taxIndex1;
    protected int taxIndex2;

    public int getTaxIndex1() {
        return taxIndex1;
    }

    public int getTaxIndex2() {
        return taxIndex2;
    }

    /**
     * Delegates to Taxes.sumTaxRates with both indexes; an unused index is held as 0.
     */
    public BigDecimal getTaxRate() {
        return Taxes.sumTaxRates(taxIndex1, taxIndex2);
    }

    public BigDecimal getUnitCost() {
        // Uses DecimalUtils.roundToCentsOrFallback, so an unset cost reads as zero.
        return DecimalUtils.roundToCentsOrFallback(unitCost, BigDecimal.ZERO);
    }

    public BigDecimal getUnitPrice() {
        return DecimalUtils.roundToCentsOrFallback(unitPrice, BigDecimal.ZERO);
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setTaxIndex1(int taxIndex1) {
        this.taxIndex1 = taxIndex1;
    }

    public void setTaxIndex2(int taxIndex2) {
        this.taxIndex2 = taxIndex2;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    public void setUnitCost(BigDecimal unitCost) {
        this.unitCost = unitCost;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

}
