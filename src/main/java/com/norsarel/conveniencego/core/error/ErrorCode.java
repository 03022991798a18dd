/*
 * Lists every error the SDK can report, each constant tied to a fixed integer. The CamelCase
 * constants come from the site, either by name in Result or by number in AbortReason. The
 * upper-case constants are raised on the device. Device numbers start at 1001, above the site
 * range of 1 to 21, so no number belongs to two constants.
 */
package com.norsarel.conveniencego.core.error;

/**
 * Errors reported by the site (the Result attribute of a reply, or an AbortReason number) and
 * errors raised by the SDK itself. ErrorMessages maps each one to a string resource.
 */
public enum ErrorCode {

    // Site errors, sent by name in Result or by number in AbortReason
    GenericError(1),
    TransactionCanceledAtPump(2),
    TransactionTimeoutAtPump(3),
    PumpError(4),
    TransactionAlreadyInProgress(5),
    PumpInWrongState(6),
    FailedToPrintReceipt(7),
    SiteError(8),
    BadParameter(9),
    EncryptionFailure(10),
    PaymentError(11),
    UpgradeRequired(12),
    SiteOffline(13),
    SiteDisabled(14),
    SiteNotFound(15),
    SiteNotInRange(16),
    ItemNotFound(17),
    ItemUnavailable(18),
    FailedToAddItemToTransaction(19),
    FailedToRemoveItemFromTransaction(20),
    CompanyNotFound(21),

    // Errors raised on the device
    NO_NETWORK_CONNECTION(1001),
    APPLICATION_ERROR(1002),
    SERVICE_ERROR(1003),
    ITEM_ERROR_UNKNOWN(1004),
    ITEM_ERROR_UNAVAILABLE(1005),
    ITEM_ERROR_AUTH_FUELING(1006),
    ITEM_ERROR_AUTH_FUELED(1007),
    ITEM_ERROR_RESTRICTED(1008),
    TRANSACTION_NO_LONGER_AVAILABLE(1009),
    INVALID_EMAIL(1010),
    NO_CARDS_SETUP(1011),
    NO_PAYMENT_CARDS_SETUP(1012),
    ERROR_SENDING_EMAIL(1013),
    DEMO_QR_CODE(1014);

    /**
     * Fixed per constant and returned as is by getCode: TransactionCanceledAtPump always reports 2
     * and NO_NETWORK_CONNECTION reports 1001.
     */
    private final int code;

    private ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
