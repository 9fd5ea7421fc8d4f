/*
 * Computes a job's price, tax and cost totals from three sources: its accomplished tasks, the
 * items bound to each task and its labor lines. It also offers tax-rate lookups built from the
 * settings' JSON table. calculateJobTaxes reads from the stores and runs each line through
 * calculateItemTax or calculateLaborTax, whose rate source depends on the configured tax system,
 * then gathers the sums and the contributing lines into a TaxResult. The user's view permission on
 * the job type's unit_price and unit_cost attributes decides which totals get filled; totals left
 * out stay zero and their lists stay null. getTaxRates, getTaxRateLabels, getTaxLabelMap and
 * sumTaxRates rebuild the rate map on every call.
 */
package com.ixsatra.app.utils;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IAccomplishedDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Bind;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.data.models.TaxedModel;
import com.ixsatra.app.data.stores.AccomplishedStoreFactory;
import com.ixsatra.app.data.stores.BindStoreFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Taxes {
    /**
     * Captured once when the class initialises. The tax-system switches read this instance, while
     * getTaxRates asks FAApplication for settings on every call.
     */
    private static final Settings SETTINGS = FAApplication.getSettings();

    /**
     * One line of a result. A task line fills task and accomplishment, a bound-item line fills
     * item and bind, and the other pair stays null.
     */
    public static class PriceData {
        public Task task;
        public Accomplished accomplishment;
        public Item item;
        public Bind bind;
    }

    public static TaxResult calculateJobTaxes(Job job) {
        Entities entities = Entities.getInstance();

        // Each flag gates its half of the work below. Without the price permission no price or tax
        // is summed and no price lines are kept; without the cost permission the same holds for
        // cost.
        boolean calculatePrice = entities.hasAttributePermission(job.getTypeName(), "unit_price", Entities.Permissions.VIEW, true);
        boolean calculateCost = Entities.getInstance().hasAttributePermission(job.getTypeName(), "unit_cost", Entities.Permissions.VIEW, true);

        BigDecimal netCrewPrice = BigDecimal.ZERO;
        BigDecimal netItemsPrice = BigDecimal.ZERO;
        BigDecimal taxCrewPrice = BigDecimal.ZERO;
        BigDecimal taxItemsPrice = BigDecimal.ZERO;

        BigDecimal netItemsCost = BigDecimal.ZERO;

        List<PriceData> jobItems = new ArrayList<>();
        List<PriceData> costItems = new ArrayList<>();


        List<LaborLine> jobLabor = new ArrayList<>();

        // Add all the accomplishments/tasks of the job
        IResultIterator<Accomplished> accomplished = AccomplishedStoreFactory.createAccomplishedStore(job.isDirty())
                .getAllForJob(job.getUuid(), IAccomplishedDataStore.AssetInfoMode.IGNORE);

        // The location and its customer are looked up once and reused for every tax calculation
        // below. The job's dirty flag is passed to both store factories to choose which store the
        // accomplishments and binds come from.
        Location mLocation = job.getLocation();
        Customer mCustomer = mLocation.getCustomer();

        while (accomplished.hasNext()) {
            Accomplished accomplishment = accomplished.next();
            Task task = accomplishment.getTask();

            if (calculatePrice) {
                BigDecimal taskUnitPrice = accomplishment.getUnitPrice();

                // A task line adds its unit price as it is, with no quantity factor, and its tax
                // is worked out on that same amount.
                netItemsPrice = netItemsPrice.add(taskUnitPrice);
                taxItemsPrice = taxItemsPrice.add(calculateItemTax(mCustomer, mLocation, task, taskUnitPrice));

                PriceData item = new PriceData();
                item.accomplishment = accomplishment;
                item.task = task;
                jobItems.add(item);
            }

            if (calculateCost) {
                netItemsCost = netItemsCost.add(accomplishment.getUnitCost());
                PriceData item = new PriceData();
                item.accomplishment = accomplishment;
                item.task = task;
                costItems.add(item);
            }

            // Add all the bound items of the task

            IResultIterator<Bind> boundIterator = BindStoreFactory.createBindStore(job.isDirty())
                    .getBindsForItem(accomplishment.getUuid());

            while (boundIterator.hasNext()) {
                Bind bind = boundIterator.next();

                Item item = bind.getProduct();

                if (calculatePrice) {
                    // A bound item adds its bind's total price, and its tax is worked out on that
                    // total using the product's own taxable flag and rate.
                    BigDecimal total = bind.getTotalPrice();
                    netItemsPrice = netItemsPrice.add(total);
                    taxItemsPrice = taxItemsPrice.add(calculateItemTax(mCustomer, mLocation, item, total));
                    PriceData jobItem = new PriceData();
                    jobItem.item = item;
                    jobItem.bind = bind;
                    jobItems.add(jobItem);
                }

                if (calculateCost) {
                    BigDecimal itemCost = bind.getTotalCost();
                    netItemsCost = netItemsCost.add(itemCost);

                    PriceData jobItem = new PriceData();
                    jobItem.item = item;
                    jobItem.bind = bind;
                    costItems.add(jobItem);
                }
            }

            // Each task's bind iterator is closed before the next task is read, and the
            // accomplishment iterator is closed after the loop.
            boundIterator.close();
        }

        accomplished.close();

        // Add all the labor lines

        try {
            // Labor only feeds the price side: each line's total cost is added to the crew price
            // and taxed, and no labor is summed for cost. Any exception while reading labor lines
            // is reported and swallowed, so the result keeps whatever crew totals were summed
            // before it.
            Iterator<LaborLine> labor = job.getLaborLines().iterator();

            while (labor.hasNext()) {
                LaborLine line = labor.next();

                if (calculatePrice) {
                    netCrewPrice = netCrewPrice.add(line.getTotalCost());
                    taxCrewPrice = taxCrewPrice.add(calculateLaborTax(job, mCustomer, mLocation, line));
                    jobLabor.add(line);
                }
            }

        } catch (Exception e) {
            CrashReporting.recordException(e);
        }

        TaxResult taxResult = new TaxResult();

        if (calculatePrice) {
            taxResult.setNetCrewPrice(netCrewPrice);
            taxResult.setNetItemsPrice(netItemsPrice);
            taxResult.setTaxCrewPrice(taxCrewPrice);
            taxResult.setTaxItemsPrice(taxItemsPrice);
            TaxResult.setPriceItems(taxResult, jobItems);
            TaxResult.setLaborLines(taxResult, jobLabor);
        }

        if (calculateCost) {
            // Crew cost is set to zero and the cost labor list is empty, so getTotalCost and
            // getNetCost reflect items only.
            taxResult.setNetCrewCost(BigDecimal.ZERO);
            taxResult.setNetItemsCost(netItemsCost);
            TaxResult.setCostItems(taxResult, costItems);
            TaxResult.setCostLaborLines(taxResult, new ArrayList<>());
        }

        return taxResult;
    }

    /**
     * Holds unrounded sums. Some getters round to cents through DecimalUtils and others return the
     * raw sums, so combining both kinds in one calculation can differ by rounding. Example: net
     * items 100, item tax 8, crew 50 and crew tax 4 give getTotalPrice 108 (items only),
     * getTotalCrewPrice 54, getTotalPriceWithTax 162, getTaxTotal 12 and getNetPrice 150.
     */
    public static class TaxResult {
        private BigDecimal netItemsPrice = BigDecimal.ZERO;
        private BigDecimal taxItemsPrice = BigDecimal.ZERO;

        private BigDecimal netCrewPrice = BigDecimal.ZERO;
        private BigDecimal taxCrewPrice = BigDecimal.ZERO;

        private BigDecimal netItemsCost = BigDecimal.ZERO;
        private BigDecimal netCrewCost = BigDecimal.ZERO;

        private List<PriceData> costItems;
        private List<PriceData> priceItems;

        private List<LaborLine> laborLines;
        private List<LaborLine> costLaborLines;

        /**
         * These static setters take raw lists, so the element type is not checked at compile time.
         * calculateJobTaxes passes PriceData lists for the item setters and LaborLine lists for
         * the labor setters.
         */
        static void setCostLaborLines(TaxResult taxResult, List list) {
            taxResult.costLaborLines = list;
        }

        static void setLaborLines(TaxResult taxResult, List list) {
            taxResult.laborLines = list;
        }

        static void setCostItems(TaxResult taxResult, List list) {
            taxResult.costItems = list;
        }

        static void setPriceItems(TaxResult taxResult, List list) {
            taxResult.priceItems = list;
        }

        public void setNetItemsPrice(BigDecimal netItemsPrice) {
            this.netItemsPrice = netItemsPrice;
        }

        public void setTaxCrewPrice(BigDecimal taxCrewPrice) {
            this.taxCrewPrice = taxCrewPrice;
        }

        public void setTaxItemsPrice(BigDecimal taxItemsPrice) {
            this.taxItemsPrice = taxItemsPrice;
        }

        public BigDecimal getNetCrewPrice() {
            return DecimalUtils.roundToCents(netCrewPrice);
        }

        public List<LaborLine> getCostLaborLines() {
            return costLaborLines;
        }

        public List<LaborLine> getLaborLines() {
            return laborLines;
        }

        public List<PriceData> getCostItems() {
            return costItems;
        }

        public List<PriceData> getPriceItems() {
            return priceItems;
        }

        public BigDecimal getNetItemsCost() {
            return DecimalUtils.roundToCents(netItemsCost);
        }

        /**
         * Unrounded sum of item and crew cost; getTotalCost produces the same figure.
         */
        public BigDecimal getNetCost() {
            return netItemsCost.add(netCrewCost);
        }

        public TaxResult() {

        }

        public void setNetCrewPrice(BigDecimal netCrewPrice) {
            this.netCrewPrice = netCrewPrice;
        }

        public BigDecimal getNetCrewPriceRounded() {
            return DecimalUtils.roundToCents(netCrewPrice);
        }

        public BigDecimal getNetItemsPrice() {
            return DecimalUtils.roundToCents(netItemsPrice);
        }

        /**
         * Unrounded net of items plus crew, which getTotalProfit uses as its base.
         */
        public BigDecimal getNetPrice() {
            return netItemsPrice.add(netCrewPrice);
        }

        public BigDecimal getTaxItemsPrice() {
            return DecimalUtils.roundToCents(taxItemsPrice);
        }

        public BigDecimal getTotalCost() {
            return getTotalItemsCost().add(getCrewCost());
        }

        public BigDecimal getCrewCost() {
            return netCrewCost;
        }

        public BigDecimal getTotalPrice() {
            return netItemsPrice.add(taxItemsPrice);
        }

        public BigDecimal getTotalItemsCost() {
            return netItemsCost;
        }

        public BigDecimal getTotalCrewPrice() {
            return netCrewPrice.add(taxCrewPrice);
        }

        @Override
        public String toString() {
            return String.format(Locale.US,
                    "<TaxResult\n\tnetCrewPrice: %s,\n\tnetItemsPrice: %s,\n\ttaxCrewPrice: %s,\n\ttaxItemsPrice: %s," +
                            "\n\ttotalItemsPrice: %s,\n\ttotalCrewPrice: %s,\n\ttotalPrice: %s,\n\ttaxPrice: %s," +
                            "\n\tnetPrice: %s,\n\tnetCrewCost: %s,\n\tnetItemsCost: %s,\n\ttotalItemsCost: %s,\n\ttotalCrewCost: %s,\n\ttotalCost: %s,\n\tnetCost: %s\n\ttotalProfit: %s>",
                    getNetCrewPriceRounded(),
                    netItemsPrice,
                    taxCrewPrice,
                    taxItemsPrice,
                    getTotalPrice(),
                    getTotalCrewPrice(),
                    getTotalPriceWithTax(),
                    getTaxTotal(),
                    getNetPrice(),
                    netCrewCost,
                    netItemsCost,
                    getTotalItemsCost(),
                    getCrewCost(),
                    getTotalCost(),
                    getNetCost(),
                    getTotalProfit()
            );
        }

        public BigDecimal getTotalPriceWithTax() {
            return getTotalCrewPrice().add(getTotalPrice());
        }

        /**
         * Net price minus net cost, with neither side rounded and no tax included; a net price of
         * 150 and a cost of 90 give 60.
         */
        public BigDecimal getTotalProfit() {
            return getNetPrice().subtract(getNetCost());
        }

        /**
         * The two tax sums are added first and rounded once, rather than each being rounded
         * separately.
         */
        public BigDecimal getTaxTotal() {
            return DecimalUtils.roundToCents(taxItemsPrice.add(taxCrewPrice));
        }

        public void setNetCrewCost(BigDecimal netCrewCost) {
            this.netCrewCost = netCrewCost;
        }

        public void setNetItemsCost(BigDecimal netItemsCost) {
            this.netItemsCost = netItemsCost;
        }
    }

    /**
     * Keys are display strings and values are tax indices, with the no-tax label mapped to 0. Two
     * indices whose rates print the same collapse into one key, and which index survives depends
     * on HashMap iteration order.
     */
    public static Map<String, Integer> getTaxLabelMap() {
        Map<String, Integer> choices = new HashMap<>();

        String noTaxString = FAApplication.getAppContext().getResources().getString(R.string.no_tax);
        choices.put(noTaxString, 0);

        for (Map.Entry<Integer, BigDecimal> tax : Taxes.getTaxRates().entrySet()) {
            choices.put(tax.getValue().toString(), tax.getKey());
        }

        return choices;
    }

    /**
     * A missing index adds nothing. With rates {1: 5, 2: 2.5}, indices 1 and 2 give 7.5, indices 1
     * and 9 give 5, and 0 and 0 give zero.
     */
    public static BigDecimal sumTaxRates(int taxIndex1, int taxIndex2) {
        Map<Integer, BigDecimal> map = getTaxRates();
        BigDecimal rate = BigDecimal.ZERO;

        if (map.containsKey(taxIndex1)) rate = rate.add(map.get(taxIndex1));
        if (map.containsKey(taxIndex2)) rate = rate.add(map.get(taxIndex2));

        return rate;
    }

    @SuppressLint("UseSparseArrays")
    public static Map<Integer, BigDecimal> getTaxRates() {
        // Each JSON key has to parse as an integer and each value's string form as a decimal. The
        // first entry that fails ends the loop and is reported, and the map keeps only the entries
        // parsed before it.
        JSONObject jobj = FAApplication.getSettings().getTaxRates();
        Map<Integer, BigDecimal> map = new HashMap<>();

        try {
            for (Map.Entry<String, Object> tax : JsonUtils.toMap(jobj).entrySet()) {
                map.put(Integer.valueOf(tax.getKey()), new BigDecimal(String.valueOf(tax.getValue())));
            }
        } catch (NumberFormatException ex) {
            CrashReporting.recordException(ex);
        }

        return map;
    }

    public static List<String> getTaxRateLabels() {
        Map<Integer, BigDecimal> choices = getTaxRates();
        Resources res = FAApplication.getAppContext().getResources();
        List<String> options = new ArrayList<>();

        String noTaxString = res.getString(R.string.no_tax);
        options.add(noTaxString);

        // Labels follow consecutive indices from 1 and stop at the first gap, so a label's list
        // position equals its tax index. With keys 1, 2 and 4 the list is no-tax, rate 1, rate 2,
        // and rate 4 is left out.
        int key = 1;

        while (choices.containsKey(key)) {
            options.add(choices.get(key).toString());
            key += 1;
        }

        return options;
    }

    // Tax systems 1, 3, 4 and 5 tax by the item's own rate, 2 by the location's rate
    public static boolean isTaxEnabled() {
        int taxSystem = SETTINGS.getTaxSystem();
        // Tax system 2 and any unknown value return false here, although system 2 still produces
        // location-based tax in the calculations below.
        return taxSystem == 3 || taxSystem == 1 || taxSystem == 4 || taxSystem == 5;
    }

    private static BigDecimal calculateLaborTax(Job job, Customer foundCustomer, Location foundLocation, LaborLine item) {
        BigDecimal rate = BigDecimal.ZERO;

        if (null != item) {
            // Systems 1, 3, 4 and 5 apply the labor rate's own tax. System 2 applies the
            // location's rate, but only when the labor rate carries a positive tax and the
            // customer is taxable. Any other system leaves the rate at zero.
            switch (SETTINGS.getTaxSystem()) {
                case 1:
                case 3:
                case 4:
                case 5:
                    rate = item.getLaborRate().getTax();
                    break;
                case 2:
                    rate = item.getLaborRate().getTax() != null && item.getLaborRate().getTax().signum() > 0 && foundCustomer.isTaxable() ? foundLocation.getTaxRate() : BigDecimal.ZERO;
                    break;
            }
        }

        // A null item, or a null rate from either branch, gives no tax.
        if (rate == null || item == null) {
            return BigDecimal.ZERO;
        }

        // Tax is the total cost times the percent rate, divided by 100. For example, 200.00 at
        // 8.25 gives 1650.0000, and the division keeps that scale to give 16.5000 before
        // DecimalUtils rounds it.
        return DecimalUtils.roundToCents(item.getTotalCost().multiply(rate).divide(new BigDecimal(100), RoundingMode.HALF_UP));
    }

    /**
     * A line's price with the tax that calculateJobTaxes adds for it on the given job.
     */
    public static BigDecimal priceWithTax(Job job, TaxedModel item, BigDecimal price) {
        Location location = job.getLocation();
        return price.add(calculateItemTax(location.getCustomer(), location, item, price));
    }

    private static BigDecimal calculateItemTax(Customer foundCustomer, Location foundLocation, TaxedModel item, BigDecimal total) {
        // A null or non-taxable item owes nothing under every tax system, and no rate is looked
        // up; priceWithTax then returns the price unchanged.
        if (null == item || !item.isTaxable()) {
            return BigDecimal.ZERO;
        }

        BigDecimal rate = BigDecimal.ZERO;

        // Systems 1, 3, 4 and 5 use the item's own rate. System 2 uses the location's rate only
        // for taxable customers. Any other system taxes at zero.
        switch (SETTINGS.getTaxSystem()) {
            case 1:
                rate = item.getTaxRate();
                break;

            case 2:
                if (foundCustomer.isTaxable()) {
                    rate = foundLocation.getTaxRate();
                }

                break;

            case 3:
            case 4:
            case 5:
                rate = item.getTaxRate();
                break;
        }

        if (rate == null) {
            return BigDecimal.ZERO;
        }

        // The division keeps the product's scale. For example, 19.99 at rate 7 gives 139.93, and
        // dividing by 100 at scale 2 with half-up rounding gives 1.40.
        return DecimalUtils.roundToCents(total.multiply(rate).divide(new BigDecimal(100), RoundingMode.HALF_UP));
    }
}
