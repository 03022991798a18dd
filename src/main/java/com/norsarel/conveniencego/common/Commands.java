/*
 * Two fixed vocabularies for talking to a site: AnswerType maps each request to the exact text
 * used as its URL path, and CommandType says where a command is routed. Neither enum holds state
 * beyond its final string, so the values are constant for the life of the process.
 */
package com.norsarel.conveniencego.common;

/**
 * Site commands sent through WebServiceTask. The command string is appended to the site's base URL
 * as the path, e.g. base "http://host/Site/" and POLL give "http://host/Site/Poll".
 */
public final class Commands {

    private Commands() {}

    /**
     * Each constant's string is the literal path segment and lookup key, so changing a string
     * changes what is requested and matched, while renaming the Java constant alone does not.
     */
    public enum AnswerType {
        POLL("Poll"),
        STORE_BY_QRCODE("StoreByQRCode"),
        STORE_BY_PUMP("StoreByPump"),
        START_TRANSACTION("StartTransaction"),
        SUSPEND_TRANSACTION("SuspendTransaction"),
        RESUME_TRANSACTION("ResumeTransaction"),
        FINALIZE_TRANSACTION("FinalizeTransaction"),
        // WebServiceTask also looks the reply element up by this string.
        ANSWER_NUMERIC("AnswerNumeric"),
        ANSWER_YESNO("AnswerYesNo"),
        EMAIL_RECEIPT("EmailReceipt"),
        PRINT_RECEIPT_AT_PUMP("PrintReceiptAtPump"),
        SELL_ITEM("SellItem"),
        REMOVE_ITEM("RemoveItem");

        /**
         * Set once by the constructor and never changed; getCommand returns it as stored, with no
         * case change or encoding.
         */
        private final String command;

        AnswerType(String command) {
            this.command = command;
        }

        public String getCommand() {
            return command;
        }
    }

    /**
     * Where a command goes: to the site of a running transaction, to the store lookup, or to a
     * service that needs no transaction (e-mail of a stored receipt).
     */
    public enum CommandType {
        COMMAND_TYPE_TO_SITE,
        COMMAND_TYPE_LOOKUP,
        COMMAND_TYPE_LOCAL
    }
}
