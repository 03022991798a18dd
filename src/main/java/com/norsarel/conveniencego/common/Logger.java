/*
 * Keeps one Logger, created on the first getInstance call with that call's Context. clone throws,
 * so no second copy can be made through cloning.
 */
package com.norsarel.conveniencego.common;

import android.content.Context;

public class Logger {

    private static Logger instance;
    private Context context;
    private String tag = Logger.class.getSimpleName();

    private Logger(Context context) {
        this.context = context;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    /**
     * 
     * @param context
     *            Context
     * @return Instance of the Logger
     */
    public static Logger getInstance(Context context) {
        // Only the first caller's context is stored. The argument of every later call is ignored.
        if (instance == null)
            instance = new Logger(context);

        return instance;
    }

}
