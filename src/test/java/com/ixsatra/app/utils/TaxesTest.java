/*
 * Checks how Taxes.TaxResult combines item and crew prices into totals, with crew amounts kept
 * separate from item amounts. It also checks that sumTaxRates adds the rates stored in Settings
 * for two tax codes.
 */
package com.ixsatra.app.utils;

import static org.junit.Assert.assertEquals;

import com.ixsatra.app.FAApplication;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaxesTest {

    @Test
    public void totalsKeepItemsAndCrewApart() {
        Taxes.TaxResult r = new Taxes.TaxResult();
        r.setNetItemsPrice(new BigDecimal("100.00"));
        r.setTaxItemsPrice(new BigDecimal("8.25"));
        r.setNetCrewPrice(new BigDecimal("50.004"));
        r.setTaxCrewPrice(new BigDecimal("4.00"));

        // The total price covers items only: 100.00 + 8.25.
        assertEquals(new BigDecimal("108.25"), r.getTotalPrice());
        // Crew net plus crew tax is 50.004 + 4.00, with no rounding.
        assertEquals(new BigDecimal("54.004"), r.getTotalCrewPrice());
        assertEquals(new BigDecimal("162.254"), r.getTotalPriceWithTax());
        // Only the crew net getter rounds to cents. getNetPrice adds the unrounded 100.00 +
        // 50.004.
        assertEquals(new BigDecimal("50.00"), r.getNetCrewPrice());
        assertEquals(new BigDecimal("150.004"), r.getNetPrice());
    }

    @Test
    public void taxCodesSumTheirRates() {
        FAApplication.getSettings().setTaxRates("{\"1\": \"5\", \"2\": \"2.5\"}");
        // Rates are keyed by code as strings: 5 + 2.5 = 7.5.
        assertEquals(new BigDecimal("7.5"), Taxes.sumTaxRates(1, 2));
        // Code 9 has no rate and adds nothing. Codes 0 and 0 give BigDecimal.ZERO, whose scale of
        // 0 matters to equals.
        assertEquals(new BigDecimal("5"), Taxes.sumTaxRates(1, 9));
        assertEquals(BigDecimal.ZERO, Taxes.sumTaxRates(0, 0));
    }
}
