/*
 * Passes caught exceptions and string keys straight to Crashlytics; the private constructor keeps
 * the class static, so callers never hold an instance.
 */
package com.crash.reporting;

import com.crashlytics.android.Crashlytics;

/**
 * Static front for the crash reporter: caught exceptions and the keys that describe the last
 * request go to Crashlytics.
 */
public final class CrashReporter {

    private CrashReporter() {
    }

    public static void logException(Throwable throwable) {
        Crashlytics.logException(throwable);
    }

    public static void setString(String key, String value) {
        Crashlytics.setString(key, value);
    }
}
