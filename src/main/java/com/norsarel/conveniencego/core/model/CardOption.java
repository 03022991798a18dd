/*
 * Describes one kind of reward identifier and checks card numbers against it. validateCard applies
 * the rules in order: a numberless option accepts anything, payment setup needs a mode other than
 * PaymentMode.None, and otherwise the number must meet the length bounds and match the pattern.
 * accepts feeds validateCard a reward card's number and setup flag. getSetting and getMode read
 * the same field.
 */
package com.norsarel.conveniencego.core.model;

import com.norsarel.conveniencego.model.cards.entries.ItemEntry;
import com.norsarel.conveniencego.model.cards.entries.ItemEntry.PaymentMode;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * One kind of identifier a reward program accepts (barcode, alternate id, account number), with
 * its number rules and whether a card of this kind may pay (a PaymentMode value).
 */
public class CardOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String code;
    private String name;
    private int minLength;
    private int maxLength;
    /** Regular expression found in a valid number (anchor it for the whole number), or null. */
    private String pattern;
    private boolean numberless;
    /**
     * Defaults to PaymentMode.None, so an option whose mode is never set fails validateCard
     * whenever payment setup is requested.
     */
    private int mode = PaymentMode.None.getValue();
    private double price;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * A numberless option identifies the member without a card number.
     */
    public boolean isNumberless() {
        return numberless;
    }

    public void setNumberless(boolean numberless) {
        this.numberless = numberless;
    }

    /**
     * One of the PaymentMode values.
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getSetting() {
        return mode;
    }

    public boolean hasSetupOption() {
        return mode != PaymentMode.None.getValue();
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * A numberless option takes any input. Otherwise the number needs between minLength and
     * maxLength characters and must contain a match of the pattern, and payment can only be set up when the
     * mode allows it.
     */
    public boolean validateCard(String number, boolean setupPayment) {
        // Checked first, so a numberless option passes even with a null number, and even when
        // payment setup is requested while the mode is None.
        if (numberless) {
            return true;
        }
        if (setupPayment && !hasSetupOption()) {
            return false;
        }
        // Example with minLength 8, maxLength 16 and pattern "^4": "41234567" passes, "4123" fails
        // the length and "51234567" fails the pattern. find() accepts a match anywhere in the
        // number. With the default maxLength of 0, every non-empty number fails.
        return (number != null) && (number.length() > 0)
            && (number.length() >= minLength) && (number.length() <= maxLength)
            && ((pattern == null) || Pattern.compile(pattern).matcher(number).find());
    }

    public boolean accepts(ItemEntry card) {
        // card must not be null; its setup flag decides whether the payment-mode check applies.
        return validateCard(card.getNumber(), card.isSetupPayment());
    }
}
