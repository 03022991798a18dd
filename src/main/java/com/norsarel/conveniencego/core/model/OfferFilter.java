/*
 * Describes a payment card type and checks card numbers against it. matches compares a payment
 * card's code with typeCode as decimal text. isValid checks a number against the length bounds and
 * the pattern, and accepts passes it Card.getNumber. typeId, name, description and discount are
 * carried along but play no part in the checks here.
 */
package com.norsarel.conveniencego.core.model;

import com.norsarel.conveniencego.core.model.card.Card;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A payment card type the company accepts, with the rules a card number of that type must meet.
 */
public class OfferFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private int typeId;
    private int typeCode;
    private String name;
    private String description;
    private double discount;
    private int minLength;
    private int maxLength;
    /** Regular expression found in a valid number (anchor it for the whole number), or null. */
    private String pattern;

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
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
     * True when code is this type's code (a payment card's getCode).
     */
    public boolean matches(String code) {
        // typeCode 4 matches only "4"; "04", " 4" and null do not match.
        return String.valueOf(typeCode).equals(code);
    }

    /**
     * A valid number has between minLength and maxLength characters and contains a match of the
     * pattern.
     */
    public boolean isValid(String number) {
        // With minLength 13, maxLength 16 and pattern "^4", "4111111111111" (13 characters) passes
        // and "5111111111111" fails the pattern. Bounds left at their default of 0 reject every
        // non-empty number.
        return (number != null) && (number.length() > 0)
            && (number.length() >= minLength) && (number.length() <= maxLength)
            && ((pattern == null) || Pattern.compile(pattern).matcher(number).find());
    }

    public boolean accepts(Card card) {
        // Works on any Card, payment or reward, and reads only its full number.
        return isValid(card.getNumber());
    }
}
