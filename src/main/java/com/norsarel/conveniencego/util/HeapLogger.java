/*
 * Sends a tagged message to the DiagnosticLogger at debug level, and only when BuildFlags.DEBUG is
 * true; in other builds log does nothing.
 */
package com.norsarel.conveniencego.util;

import com.norsarel.conveniencego.BuildFlags;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.session.DiagnosticLogger;

/**
 * Writes heap messages of the SDK screens to the diagnostic log in debug builds.
 */
public class HeapLogger {

    private final DiagnosticLogger logger = DiagnosticLogger.getInstance();

    public HeapLogger(AppController app) {
    }

    public void log(String tag, String message) {
        if (BuildFlags.DEBUG) {
            logger.debug(tag, message);
        }
    }
}
