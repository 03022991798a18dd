/*
 * Maps the values of the CreditProcessingMode attribute to an enum; getValue returns the exact
 * text, and AtPump is the only value defined.
 */
package com.norsarel.conveniencego.core.model;

/**
 * Values of a store's CreditProcessingMode attribute.
 */
public class CreditProcessingMode {

    public enum Mode {
        /** The card is swiped at the pump. */
        AtPump("AtPump");

        private final String value;

        private Mode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
