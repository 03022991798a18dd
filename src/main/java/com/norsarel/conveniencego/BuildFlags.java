package com.norsarel.conveniencego;

/**
 * Build flags.
 */
public final class BuildFlags {

    /**
     * Debug build flag.
     */
    public static final Boolean DEBUG = true;

}
