/*
 * Base for stored payment and reward cards, holding a row id, a nickname and the full card number.
 * Several accessors are aliases: getNumber and getCardNumber share one field, and getName,
 * getCardName, getNickname and getEntryName share another. Subclasses supply the type label and
 * the code matched against company filters or groups. Masking, the display number and toString are
 * built here from the shared fields.
 */
package com.norsarel.conveniencego.core.model.card;

import java.io.Serializable;

/**
 * A card stored in the profile: a payment card (CouponEntry) or a reward card (ItemEntry). The
 * number is the full card number; lists show the nickname and the masked number.
 */
public abstract class Card implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Row id in the card's table, or -1 while the card is not stored. */
    protected long id = -1;
    protected String nickname;
    protected String cardNumber;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEntryId() {
        return id;
    }

    public String getNumber() {
        return cardNumber;
    }

    public void setNumber(String number) {
        this.cardNumber = number;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getName() {
        return nickname;
    }

    public void setName(String name) {
        this.nickname = name;
    }

    public String getCardName() {
        return nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEntryName() {
        return nickname;
    }

    /**
     * All but the last four characters replaced by '*'. A number of four characters or fewer is
     * returned as is.
     */
    public String getMaskedNumber() {
        if (cardNumber == null || cardNumber.length() <= 4) {
            return cardNumber;
        }
        StringBuilder sb = new StringBuilder();
        // Example: "1234567890" has 10 characters, so it becomes six stars followed by "7890".
        for (int i = 0; i < cardNumber.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(cardNumber.substring(cardNumber.length() - 4)).toString();
    }

    /**
     * The form in which the number is shown on screen.
     */
    public String getDisplayNumber() {
        return getMaskedNumber();
    }

    /**
     * Label of the card's type, shown beside the card in lists.
     */
    public abstract String getCardType();

    /**
     * Code matched against the company's offer filters (payment) or card groups (reward).
     */
    public abstract String getCode();

    @Override
    public String toString() {
        // A null nickname or number prints as "null", following Java's string concatenation.
        return getName() + " " + getMaskedNumber();
    }
}
