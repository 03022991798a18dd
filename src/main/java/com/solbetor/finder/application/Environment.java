/*
 * Creates a single Environment on the first getInstance call; the synchronized static method makes
 * concurrent callers share it.
 */
package com.solbetor.finder.application;

/**
 * The environment the app runs in; one per process.
 */
public class Environment {
    private static Environment instance;

    public static synchronized Environment getInstance() {
        if (instance == null) {
            instance = new Environment();
        }
        return instance;
    }
}
