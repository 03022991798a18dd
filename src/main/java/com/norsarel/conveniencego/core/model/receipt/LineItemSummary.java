/*
 * Holds a transaction's line items and derives fuel pricing from them. Each item is classified by
 * comparing its itemType text with the ItemType names, ignoring case. The first Fuel line supplies
 * the quantity and prices, and every Discount line adds its per-unit discount. getStreetPrice,
 * getYourPrice and getTotalSavings combine these values, with Price and PriceInfo wrapping the
 * numbers, and all results are recomputed from the list on each call.
 */
package com.norsarel.conveniencego.core.model.receipt;

import java.util.ArrayList;
import java.util.List;

/**
 * The line items of a transaction, from a poll's TransactionLineItemSummary (or the demo's
 * ReceiptBuilder). A Fuel line carries the pump price in OriginalUnitPrice and the price paid in
 * UnitPrice; each Discount line carries its discount per unit.
 */
public class LineItemSummary {

    public enum ItemType {
        Fuel, Merchandise, Discount
    }

    /**
     * One line of the summary.
     */
    public static class LineItem {
        private int lineItemNumber;
        private String name;
        private double extendedPrice;
        private double unitPrice;
        private double quantity;
        private int mobileLineNumber;
        /**
         * Free text compared with the ItemType names ignoring case, so "fuel" and "FUEL" both
         * count as Fuel; any other value belongs to no type.
         */
        private String itemType;
        private double originalUnitPrice;
        private int parentLineItemNumber;
        private boolean affectsTotal;
        private boolean flag;
        private double value;
        private double tax;
        private double subtotal;
        private double savings;

        public void setLineItemNumber(int lineItemNumber) {
            this.lineItemNumber = lineItemNumber;
        }

        public void setId(int id) {
            this.lineItemNumber = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setExtendedPrice(double extendedPrice) {
            this.extendedPrice = extendedPrice;
        }

        public void setUnitPrice(double unitPrice) {
            this.unitPrice = unitPrice;
        }

        public void setQuantity(double quantity) {
            this.quantity = quantity;
        }

        public void setMobileLineNumber(int mobileLineNumber) {
            this.mobileLineNumber = mobileLineNumber;
        }

        /**
         * Writes mobileLineNumber, while setId writes the separate lineItemNumber field.
         */
        public void setLineNumber(int lineNumber) {
            this.mobileLineNumber = lineNumber;
        }

        public void setItemType(String itemType) {
            this.itemType = itemType;
        }

        public void setOriginalUnitPrice(double originalUnitPrice) {
            this.originalUnitPrice = originalUnitPrice;
        }

        public void setParentLineItemNumber(int parentLineItemNumber) {
            this.parentLineItemNumber = parentLineItemNumber;
        }

        public void setAffectsTotal(boolean affectsTotal) {
            this.affectsTotal = affectsTotal;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        public void setValue(double value) {
            this.value = value;
        }

        public void setTax(double tax) {
            this.tax = tax;
        }

        public void setSubtotal(double subtotal) {
            this.subtotal = subtotal;
        }

        public void setSavings(double savings) {
            this.savings = savings;
        }

        public double getSavings() {
            return savings;
        }

        public String getDescription() {
            return name;
        }

        /**
         * The discount per unit: the unit price of a discount line (sent negative or positive), or
         * the savings the demo stores.
         */
        public double getDiscountAmount() {
            // A zero unit price falls back to savings: unitPrice -0.10 gives 0.10, and unitPrice 0
            // with savings 0.05 gives 0.05.
            return (unitPrice != 0) ? Math.abs(unitPrice) : savings;
        }

        boolean isType(ItemType type) {
            // A null itemType never matches, because equalsIgnoreCase returns false for null.
            return type.name().equalsIgnoreCase(itemType);
        }
    }

    /**
     * A price read from the summary.
     */
    public static class Price {
        private final double amount;

        Price(double amount) {
            this.amount = amount;
        }

        public double getAmount() {
            return amount;
        }
    }

    /**
     * Pricing of the fuel line: the rate is the quantity of fuel the unit savings apply to.
     */
    public static class PriceInfo {
        private final double rate;

        PriceInfo(double rate) {
            this.rate = rate;
        }

        public double getRate() {
            return rate;
        }
    }

    private List<LineItem> items = new ArrayList<LineItem>();

    public List<LineItem> getItems() {
        return items;
    }

    public void setItems(List<LineItem> items) {
        this.items = items;
    }

    public void setLineItems(List<LineItem> items) {
        this.items = items;
    }

    /**
     * The discount lines, in summary order.
     */
    public List<LineItem> getLineItems() {
        // Builds a new list on each call; hasRollbackDiscount and getDiscountPerUnit both depend
        // on this filtering.
        List<LineItem> discounts = new ArrayList<LineItem>();
        for (LineItem item : items) {
            if (item.isType(ItemType.Discount)) {
                discounts.add(item);
            }
        }
        return discounts;
    }

    public boolean hasRollbackDiscount() {
        return !getLineItems().isEmpty();
    }

    private LineItem getFuelItem() {
        for (LineItem item : items) {
            if (item.isType(ItemType.Fuel)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Sums the per-unit discount of every Discount line: lines of 0.10 and 0.05 give 0.15.
     */
    private double getDiscountPerUnit() {
        double discount = 0;
        for (LineItem item : getLineItems()) {
            discount += item.getDiscountAmount();
        }
        return discount;
    }

    /**
     * The pump price before discounts: the fuel line's original unit price, or its unit price
     * plus the discounts when no original price was sent.
     */
    public Price getStreetPrice() {
        LineItem fuel = getFuelItem();
        if (fuel == null) {
            return new Price(0);
        }
        // Example: an original price of 0 with unit price 3.099 and discounts of 0.15 gives 3.249;
        // an original price of 3.249 is used as is. Without a fuel line, the street price is 0.
        return new Price((fuel.originalUnitPrice != 0) ? fuel.originalUnitPrice : fuel.unitPrice + getDiscountPerUnit());
    }

    /**
     * The price per unit after discounts, with three decimals (e.g. "3.099").
     */
    public String getYourPrice() {
        // Street price minus the discounts, so 3.249 - 0.15 prints "3.099". With no fuel line and
        // discounts of 0.15, it prints "-0.150". The decimal separator follows the default locale.
        return String.format("%1$.3f", getStreetPrice().getAmount() - getDiscountPerUnit());
    }

    /**
     * The discounts over the whole fuel quantity, with two decimals (e.g. "4.00").
     */
    public String getTotalSavings() {
        // Discount per unit times the fuel quantity: 0.15 × 10.0 prints "1.50". The comma flag
        // groups thousands, as in "1,234.50", using the default locale's separators.
        return String.format("%1$,.2f", getDiscountPerUnit() * getPriceInfo().getRate());
    }

    public PriceInfo getPriceInfo() {
        LineItem fuel = getFuelItem();
        if (fuel == null) {
            return new PriceInfo(0);
        }
        // A zero quantity falls back to subtotal: a quantity of 12.5 gives rate 12.5, while
        // quantity 0 with subtotal 40 gives 40.
        return new PriceInfo((fuel.quantity != 0) ? fuel.quantity : fuel.subtotal);
    }

    /**
     * The tax of all lines.
     */
    public double getTaxInfo() {
        double tax = 0;
        for (LineItem item : items) {
            // Adds every line's tax, whatever the line's type.
            tax += item.tax;
        }
        return tax;
    }
}
