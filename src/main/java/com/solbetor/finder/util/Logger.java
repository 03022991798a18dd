/*
 * Wraps android.util.Log so that output is written only while ViewFactory.isDebugMode() returns
 * true. An empty tag or message is replaced by the text "null" before logging, and logException
 * forwards to logErrorWithCause.
 */
package com.solbetor.finder.util;

import android.util.Log;

public final class Logger {
	
	public static void logVerbose(String tag, String message) {
		if (ViewFactory.isDebugMode()) {
		    if (StringUtils.isEmpty(tag)) {
		        tag = "null";
		    }
		    if (StringUtils.isEmpty(message)) {
		        message = "null";
		    }
			Log.v(tag, message);
		}
	}

    public static void logDebug(String tag, String message) {
        if (ViewFactory.isDebugMode()) {
            if (StringUtils.isEmpty(tag)) {
                tag = "null";
            }
            if (StringUtils.isEmpty(message)) {
                message = "null";
            }
            Log.d(tag, message);
        }
    }
    
    public static void logInfo(String tag, String message) {
        if (ViewFactory.isDebugMode()) {
            if (StringUtils.isEmpty(tag)) {
                tag = "null";
            }
            if (StringUtils.isEmpty(message)) {
                message = "null";
            }
            Log.i(tag, message);
        }
    }

    public static void logError(final String tag, final String message) {
        if (ViewFactory.isDebugMode()) {
            String msg = StringUtils.isEmpty(tag) ? "null" : tag;
            String msgBody = StringUtils.isEmpty(message) ? "null" : message;
            Log.e(msg, msgBody);
        }
    }

    /**
     * A null exception passes an empty message, which logErrorWithCause turns into "null".
     */
    public static void logException(final String tag, final Throwable exception) {
        logErrorWithCause(tag, exception != null ? exception.getMessage() : "", exception);
    }

    public static void logErrorWithCause(final String tag, final String message,
                                         final Throwable exception) {
        if (ViewFactory.isDebugMode()) {
            String msg = StringUtils.isEmpty(tag) ? "null" : tag;
            String msgBody = StringUtils.isEmpty(message) ? "null" : message;
            // A placeholder exception is created when none is given, so Log.e always receives a
            // throwable.
            Throwable throwable = (exception != null) ? exception : new Exception("Null Exception");
            Log.e(msg, msgBody, throwable);
        }
    }


}
