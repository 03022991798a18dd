/*
 * Each constant yields a package-qualified broadcast action, which DemoService registers in full
 * and maps back to the constant by its last segment.
 */
package com.norsarel.conveniencego.demo;

/**
 * The site commands of a demo site. Instead of going to the site they are broadcast, with the
 * request parameters as string extras, to DemoService, which answers like the site would.
 */
public enum Broadcasts {
    START_TRANSACTION,
    POLLING,
    STOP_FUELING,
    SELL_ITEM,
    REMOVE_ITEM,
    ANSWER_YESNO,
    ANSWER_NUMERIC,
    FINALIZE_TRANSACTION,
    RESUME_TRANSACTION,
    STOP_SERVICE;

    public String getAction() {
        // The prefix must end in a dot: DemoService takes the text after the last dot as the enum
        // name.
        return "com.norsarel.conveniencego.demo." + name();
    }
}
