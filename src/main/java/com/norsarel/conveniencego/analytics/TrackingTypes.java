/*
 * Holds the fixed label strings that AnalyticsManager sends to Google Analytics, grouped into four
 * enums: screen names, event categories, event actions and timers. Each constant carries one
 * label, set in its constructor and read through getLabel. Callers pass the constants, and
 * AnalyticsManager uses their labels as hit fields or as keys in its in-memory timer map.
 */
package com.norsarel.conveniencego.analytics;

public class TrackingTypes {

    /**
     * Labels used as the screen name that sendView sets on each tracker.
     */
    public enum ScreenName {
        SCANQR_CODE("Scan QR code"),
        MANUAL_CODE_ENTRY("Manual Code Entry"),
        LOADING_CONFIGURATION("Loading Configuration"),
        VERIFY_PUMP("Verify Pump"),
        START_TRANSACTION_WAIT("Start transaction wait"),
        ASK_NUMERIC_QUESTION("Ask Numeric Question"),
        ASK_REWARD_YESNO_QUESTION("Ask Reward Yes/No Question"),
        ASK_GENERIC_YESNO_QUESTION("Ask Generic Yes/No Question"),
        ASK_PAYMENT_YESNO_QUESTION("Ask Payment Yes/No Question"),
        MENU_ITEM("Menu Items"),
        ADVERTISEMENTS("Advertisements"),
        RECEIPT("Receipt"),
        TRANSACTION_SUMMARY("Transaction Summary"),
        FINALIZING_WAIT("Finalizing Wait"),
        ROLLBACK_SUMMARY("Rollback Summary"),
        PAST_PURCHASES("Past Purchases"),
        PAY_AT_POS("Pay at POS "),
        PROFILE("Profile"),
        ADD_PAYMENT_CARD("Add Payment Card"),
        EDIT_PAYMENT_CARD("Edit Payment Card"),
        ADD_LOYALTY_CARD("Add Loyalty Card"),
        EDIT_LOYALTY_CARD("Edit Loyalty Card"),
        LAB_VIEW("Lab Site - Lab Tracker"),
        NONE("none");

        private String label;

        ScreenName(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

    }

    /**
     * Labels used as the category of event hits; APP_TIMERS also serves as the category of every
     * timing hit sent from timers and intervals.
     */
    public enum Category {
        USER_ACTION("User Actions"),
        TRANSACTION("Transaction"),
        CARD_USED("Card Used"),
        WEB_SERVER("Web Server"),
        ITEM("Items"),
        APP_TIMERS("Application timers"),
        VALIDATION("Validations");

        private String label;

        Category(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

    }

    /**
     * Labels sent as the action of event hits, while the free-text actionType becomes the hit's
     * label.
     */
    public enum Event {
        CANCEL_SCAN_QR_CODE("Cancel Scan QR Code"),
        INVALID_QR_CODE("Invalid QR Code"),
        VALID_QR_CODE("Valid QR Code"),
        PRINT_RECEIPT("Print Receipt"),
        EMAIL_RECEIPT("Email Receipt"),
        CANCEL_TRANSACTION("Cancel Transaction"),
        BEGN_PURCHASE("Begin purchase"),
        CANCEL_PURCHASE("Cancel purchase"),
        TRANSACTION_STARTED("Transaction Started"),
        TRANSACTION_FINALIZED("Transaction Finalized"),
        TRANSACTION_AUTO_FINALIZED("Transaction Auto Finalized"),
        SWIPE_CARD("Swipe card"),
        PAYMENT_STORED_CARD("Payment Stored Card"),
        WS_ERROR_RESPONSE("WebServer Error Code Response"),
        SELL_ITEM("Sell Item"),
        ERROR_SELL_ITEM("Error Sell Item"),
        REMOVE_ITEM("Remove Item"),
        REMOVE_ALL_ITEMS("Remove All Items"),
        AUTH_AMOUNT_REACHED("Auth Amount reached"),
        SEE_RECEIPT_ROLLBACK("See Receipt Rollback"),
        NONE("None");

        private String label;

        Event(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

    }

    /**
     * Each label is both a key in AnalyticsManager's timer map and the variable of timing hits, so
     * two constants with the same label would share one stored value.
     */
    public enum Timer {
        BEGIN_PURCHASE_START_FUELING("Timer [Being Purchase] - [Auth Complete]"),
        FUELING_COMPLETE_RECEIPT_VIEW("Timer [Fueling Complete] - [Receipt View]"),
        FUELING_TIME("Fueling Time"),
        BACKGROUND_AUTH_COMPLETE_FUEL_COMPLETE("Background [Auth Complete - Fuel Complete]"),
        /**
         * Built with addInterval rather than startTimer: stopTimer for FUELING_TIME subtracts the
         * BACKGROUND_AUTH_COMPLETE_FUEL_COMPLETE total from the fueling time and adds the result
         * here.
         */
        TOTAL_OPEN_APP_WHILE_FUELING("Total Open app while fueling [Fueling time - Background]"),
        DOWNLOADING_MANIFEST_FILES("Downloading Manifest Files"),
        BACKGROUND_BEGIN_PURCHASE_RECEIPT_VIEW("Background [Begin purchase - Receipt view]"),
        NONE("None");

        private String label;

        Timer(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

    }

}
