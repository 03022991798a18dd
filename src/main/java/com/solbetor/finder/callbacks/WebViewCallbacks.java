package com.solbetor.finder.callbacks;

/**
 * Callbacks a WebViewConfig carries along to the web view screen.
 */
public interface WebViewCallbacks {
}
