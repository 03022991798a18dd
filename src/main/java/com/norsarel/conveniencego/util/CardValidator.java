/*
 * Static checks that decide whether a card type code or a card number is left out.
 */
package com.norsarel.conveniencego.util;

public final class CardValidator {

    private CardValidator() {
    }

    /**
     * An empty card type code matches no company offer, so such a card is left out.
     */
    public static boolean isExcluded(String code) {
        // Null, empty and all-blank codes count as excluded.
        return (code == null) || (code.trim().length() == 0);
    }

    /**
     * A number made of one repeated digit (e.g. 0000000000) is a placeholder, not a card.
     */
    public static boolean isBlocked(String number) {
        // matches needs the whole string to fit, so 1111 gives true, while 1121, the single digit
        // 7 and null give false.
        return (number != null) && number.matches("(\\d)\\1+");
    }
}
