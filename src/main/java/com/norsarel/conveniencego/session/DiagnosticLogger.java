/*
 * Provides one process-wide logger whose level methods mirror the android.util.Log calls. On
 * creation it looks up, by reflection, the Log methods w, d, i, v and e. It finds each in both its
 * two-string form and its string, string, Throwable form. These are kept in a two-level map keyed
 * by level and signature kind. The three-argument debug method writes straight to Log.d, putting a
 * fixed marker in front of its message.
 */
package com.norsarel.conveniencego.session;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DiagnosticLogger {
    private enum LogLevel {
        WARN, INFO, VERBOSE, ERROR, DEBUG;
    }

    private enum SignatureKind {
        THROWABLE, NON_THROWABLE
    }

    private static final String tag = DiagnosticLogger.class.getName();
    /**
     * These parameter lists match Log.x(String tag, String msg) and Log.x(String tag, String msg,
     * Throwable tr), and are passed to getMethod to pick the overload.
     */
    private static final Class[] stringSignature = new Class[]{String.class, String.class};
    private static final Class[] throwableSignature = new Class[]{String.class, String.class, Throwable.class};
    private static DiagnosticLogger instance;

    /**
     * Creates the instance lazily. Synchronized so two threads making the first call cannot build
     * two loggers; every caller then shares the same method cache.
     */
    public static synchronized DiagnosticLogger getInstance() {
        if (instance == null) {
            instance = new DiagnosticLogger();
            instance.initialized = false;
        }
        return instance;
    }


    private StackTracer tracer = new StackTracer();

    /**
     * Fills methodCache through an anonymous HashMap subclass whose instance initializer runs at
     * construction. It first creates one empty inner map per LogLevel, then stores ten Log
     * methods: five levels times two signatures.
     */
    private DiagnosticLogger() {
        try {
            methodCache = new HashMap<LogLevel, Map<SignatureKind, Method>>() {

                // Needed because HashMap is Serializable, which makes this anonymous subclass a
                // new serializable class.
                private static final long serialVersionUID = 1L;

                {
                    LogLevel[] levels = LogLevel.values();
                    for (LogLevel level : levels) {
                        put(level, new HashMap<SignatureKind, Method>());
                    }


                    // look up the android.util.Log method for each level and signature
                    get(LogLevel.WARN).put(SignatureKind.THROWABLE, Log.class.getMethod("w", throwableSignature));
                    get(LogLevel.DEBUG).put(SignatureKind.THROWABLE, Log.class.getMethod("d", throwableSignature));
                    get(LogLevel.INFO).put(SignatureKind.THROWABLE, Log.class.getMethod("i", throwableSignature));
                    get(LogLevel.VERBOSE).put(SignatureKind.THROWABLE, Log.class.getMethod("v", throwableSignature));
                    get(LogLevel.ERROR).put(SignatureKind.THROWABLE, Log.class.getMethod("e", throwableSignature));

                    get(LogLevel.WARN).put(SignatureKind.NON_THROWABLE, Log.class.getMethod("w", stringSignature));
                    get(LogLevel.DEBUG).put(SignatureKind.NON_THROWABLE, Log.class.getMethod("d", stringSignature));
                    get(LogLevel.INFO).put(SignatureKind.NON_THROWABLE, Log.class.getMethod("i", stringSignature));
                    get(LogLevel.VERBOSE).put(SignatureKind.NON_THROWABLE, Log.class.getMethod("v", stringSignature));
                    get(LogLevel.ERROR).put(SignatureKind.NON_THROWABLE, Log.class.getMethod("e", stringSignature));
                }
            };

        } catch (NoSuchMethodException e) {
            // If a lookup fails, the exception leaves the initializer before methodCache is
            // assigned. methodCache then stays null, and the failure is only reported through
            // Log.d.
            Log.d(tag, "Unable to collect the logger information for logging", e);
        }

    }

    private boolean initialized;

    /**
     * Keyed first by level, then by whether the Log method takes a Throwable.
     */
    private Map<LogLevel, Map<SignatureKind, Method>> methodCache;

    // ************** WARN **************
    public void warn(String arg0) {
    }

    public void warn(String arg0, String arg1) {
    }

    public void warn(String arg0, String arg1, Throwable arg2) {
    }

    // ************** INFO **************
    public void info(String arg0) {
    }

    public void info(String arg0, String arg1) {
    }

    public void info(String arg0, String arg1, Throwable arg2) {
    }

    // ************** ERROR **************
    public void error(String arg0, String arg1) {
    }

    public void error(String arg0, String arg1, Throwable arg2) {
    }

    // ************** VERBOSE **************
    public void verbose(String arg0, String arg1, Throwable arg2) {
    }

    public void verbose(String arg0, String arg1) {
    }

    // ************** DEBUG **************
    public void debug(String arg0, String arg1) {
    }

    public void debug(String arg0, String arg1, Throwable arg2) {
        // Writes directly through android.util.Log.d, not through methodCache. The
        // "[**diagnostics**]" prefix marks these lines so they can be picked out in logcat output.
        Log.d(arg0, "[**diagnostics**] " + arg1, arg2);
    }

}
