/*
 * Implementations decide how init is retried and how leaving happens.
 */
package com.solbetor.finder.callbacks;

/**
 * What InitFlow needs from its owner: run init again, or leave the app.
 */
public interface StartupView {
    public void restartInit();

    public void exit();
}
