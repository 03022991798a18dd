/*
 * Card subclass holding the data of a card type as plain fields, with no checks or conversions.
 * The type name is stored once and read or written through several accessors. The numeric type
 * code is given out as text through getCode.
 */
package com.norsarel.conveniencego.core.cards.model;

import com.norsarel.conveniencego.core.model.card.Card;

/**
 * A payment card, one row of congo_payment. Its type is one of the company's offer filters, found
 * by the type name.
 */
public class CouponEntry extends Card {

    private static final long serialVersionUID = 1L;

    /**
     * typeId and typeCode are separate values, and only typeCode reaches getCode.
     */
    private int typeId;
    private int typeCode;
    private String cardTypeName;
    /**
     * Kept as the raw text it was given; nothing here parses or checks it.
     */
    private String expiry;
    private String issuer;
    private String description;
    private double discount;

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

    public String getCardTypeName() {
        return cardTypeName;
    }

    public void setCardTypeName(String cardTypeName) {
        this.cardTypeName = cardTypeName;
    }

    /**
     * getCardType, getCardTypeName and getCardTypeKey all return the same field, and setCardType
     * and setCardTypeName both write it, so changing one changes all of them.
     */
    @Override
    public String getCardType() {
        return cardTypeName;
    }

    public void setCardType(String cardType) {
        this.cardTypeName = cardType;
    }

    /**
     * Key of the card's type in the company's payment card types.
     */
    public String getCardTypeKey() {
        return cardTypeName;
    }

    /**
     * Example: typeCode 42 gives "42". An unset code gives "0", so the result is never null.
     */
    @Override
    public String getCode() {
        return String.valueOf(typeCode);
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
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
}
