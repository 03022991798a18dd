/*
 * Data holder extending Card with a reward card's group, option and payment setup. It exposes the
 * same fields under several names: group and program, option code and card type, and setup
 * payment, co-branded and enabled.
 */
package com.norsarel.conveniencego.model.cards.entries;

import com.norsarel.conveniencego.core.model.card.Card;

/**
 * A reward card, one row of congo_reward. It belongs to a card group (the reward program) and one
 * of its card options (the kind of identifier). A card set up for payment is co-branded and also
 * listed among the payment cards.
 */
public class ItemEntry extends Card {

    private static final long serialVersionUID = 1L;

    /**
     * How a card option may be used for payment. CardOption.getMode gives one of these values.
     */
    public static enum PaymentMode {
        /**
         * getValue returns the explicit number, which here matches the declaration order 0 to 3.
         */
        None(0), Ask(1), ForceYes(2), DefaultPayment(3);

        private int value;

        private PaymentMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Also returned as the program id; RewardCardManager looks up the reward program by it.
     */
    private int groupId;
    private int optionId;
    private String optionCode;
    private String optionName;
    private String cardTypeName;
    private boolean setupPayment;
    private double price;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Program and group are one field, so this always equals getGroupId.
     */
    public int getProgramId() {
        return groupId;
    }

    public int getOptionId() {
        return optionId;
    }

    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }

    public String getOptionCode() {
        return optionCode;
    }

    public void setOptionCode(String optionCode) {
        this.optionCode = optionCode;
    }

    public String getOptionName() {
        return optionName;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    /**
     * Name of the card group (reward program).
     */
    public String getCardTypeName() {
        return cardTypeName;
    }

    public void setCardTypeName(String cardTypeName) {
        this.cardTypeName = cardTypeName;
    }

    /**
     * Writes the same field as setCardTypeName, which getCardTypeName and getProgramName read
     * back.
     */
    public void setGroupName(String groupName) {
        this.cardTypeName = groupName;
    }

    public String getProgramName() {
        return cardTypeName;
    }

    /**
     * The card option code, which CardGroup.getOption looks up.
     */
    @Override
    public String getCardType() {
        // Overridden to return the option code, so code that asks a Card for its type gets the
        // option.
        return optionCode;
    }

    @Override
    public String getCode() {
        // The group id as a decimal string, e.g. group 12 gives "12".
        return String.valueOf(groupId);
    }

    public boolean isSetupPayment() {
        return setupPayment;
    }

    public void setSetupPayment(boolean setupPayment) {
        this.setupPayment = setupPayment;
    }

    /**
     * Same flag as isSetupPayment and isEnabled, so the three always agree.
     */
    public boolean isCobranded() {
        return setupPayment;
    }

    /**
     * Only reward cards set up for payment are listed with the payment cards.
     */
    public boolean isEnabled() {
        return setupPayment;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
