/*
 * One setter through which the host learns the web view's current shown state.
 */
package com.solbetor.finder.interfaces;

/**
 * A view or screen that shows a web view in place and tracks whether it is shown.
 */
public interface WebViewHost {
    public void setWebViewShown(boolean shown);
}
