/*
 * One argument-free, result-free method; implementations carry their own inputs and outputs.
 */
package com.solbetor.finder.interfaces;

/**
 * Work handed to ImageLoader.runInBackground.
 */
public interface BackgroundTask {
    public void execute();
}
