/*
 * Describes how a web view screen should be opened: its URL, title, subtitle, tag and name, the
 * request to send with it, navigation and toolbar flags, and command buttons. Instances are made
 * only through the nested Builder, which starts either from a bare URL or from a
 * WebViewDescription and can then be adjusted with the with-methods before build(). After
 * building, only the request, callbacks and activity can be changed. The callbacks and the hosting
 * activity are transient, so they come back null after deserialization and must be set again.
 */
package com.solbetor.finder.map;

import com.solbetor.finder.callbacks.WebViewCallbacks;
import com.solbetor.finder.entities.queries.requests.WebViewRequest;
import com.solbetor.finder.entities.unsorted.CommandButtonData;
import com.solbetor.finder.entities.unsorted.WebViewDescription;
import com.solbetor.finder.screens.webviews.WebViewActivity;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class WebViewConfig implements Serializable {

    private static final long serialVersionUID = -6356282692840149321L;

    private String url;
    private String title;
    private String subtitle;
    private String tag;
    private String name;
    private WebViewRequest request;
    /**
     * Gson maps this field to the JSON key "ShouldStackViews" instead of its field name.
     */
    @SerializedName("ShouldStackViews")
    private boolean shouldStackViews;
    private boolean showNavigation;
    private boolean showTitleBar;
    private boolean allowsBack;
    private boolean allowsRefresh;
    private boolean openExternally;
    private boolean closeOnFinish;
    private boolean hasLoader;
    private List<CommandButtonData> buttons;

    /**
     * Transient fields are skipped by Java serialization, so after a round trip both are null
     * until set again.
     */
    private transient WebViewCallbacks callbacks;
    private transient WebViewActivity activity;

    /**
     * Copies every builder field. The buttons list is assigned by reference, so later changes to a
     * list passed to withButtons show up in this config too.
     */
    private WebViewConfig(Builder builder) {
        this.url = builder.url;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.tag = builder.tag;
        this.name = builder.name;
        this.request = builder.request;
        this.shouldStackViews = builder.shouldStackViews;
        this.showNavigation = builder.showNavigation;
        this.showTitleBar = builder.showTitleBar;
        this.allowsBack = builder.allowsBack;
        this.allowsRefresh = builder.allowsRefresh;
        this.openExternally = builder.openExternally;
        this.closeOnFinish = builder.closeOnFinish;
        this.buttons = builder.buttons;
        this.hasLoader = builder.hasLoader;
    }

    /**
     * The toolbar counts as visible when the description asks for a title bar or its HTTP method
     * code equals 1; the Builder uses this result as allowsBack. A null description throws
     * NullPointerException.
     */
    public static boolean isToolbarVisible(WebViewDescription webViewDescription) {
        return webViewDescription.isShowTitleBar() || webViewDescription.getHttpMethod() == 1;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTag() {
        return tag;
    }

    public String getName() {
        return name;
    }

    public void setRequest(WebViewRequest request) {
        this.request = request;
    }

    public WebViewRequest getRequest() {
        return request;
    }

    public boolean isShouldStackViews() {
        return shouldStackViews;
    }

    public boolean isShowNavigation() {
        return showNavigation;
    }

    public WebViewCallbacks getCallbacks() {
        return callbacks;
    }

    public void setCallbacks(WebViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public WebViewActivity getActivity() {
        return activity;
    }

    public void setActivity(WebViewActivity activity) {
        this.activity = activity;
    }

    public List<CommandButtonData> getButtons() {
        return buttons;
    }

    public boolean isShowTitleBar() {
        return showTitleBar;
    }

    public boolean isAllowsBack() {
        return allowsBack;
    }

    public boolean isOpenExternally() {
        return openExternally;
    }

    public boolean isCloseOnFinish() {
        return closeOnFinish;
    }

    public boolean isHasLoader() {
        return hasLoader;
    }

    public static class Builder {
        private String url;
        private String title;
        private String subtitle;
        /**
         * Defaults apply when a field is not overridden: empty tag, name "WebView", stacking, back
         * and refresh allowed, close on finish, and all other flags off. Title, subtitle, request
         * and buttons start null.
         */
        private String tag = "";
        private String name = "WebView";
        private WebViewRequest request;
        private boolean shouldStackViews = true;
        private boolean showNavigation = false;
        private boolean showTitleBar = false;
        private boolean allowsBack = true;
        private boolean allowsRefresh = true;
        private boolean openExternally = false;
        private boolean closeOnFinish = true;
        private boolean hasLoader = false;
        private List<CommandButtonData> buttons;

        /**
         * Only the URL is set; every other field keeps the builder defaults.
         */
        public Builder(String url) {
            this.url = url;
        }
        /**
         * Starts from the defaults and then overwrites the URL, tag, stacking, title bar, external
         * opening and back flags from the description. Later with-calls can still override any of
         * these.
         */
        public Builder(WebViewDescription webViewDescription) {
            applyDescription(webViewDescription);
        }

        /**
         * Each call creates a new config from the builder's current values, so one builder can
         * produce several configs that share the same buttons list.
         */
        public WebViewConfig build() {
            return new WebViewConfig(this);
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }
        public Builder withSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }
        public Builder withTag(String tag) {
            this.tag = tag;
            return this;
        }
        public Builder withName(String name) {
            this.name = name;
            return this;
        }
        public Builder withRequest(WebViewRequest request) {
            this.request = request;
            return this;
        }
        public Builder withShouldStackViews(boolean shouldStackViews) {
            this.shouldStackViews = shouldStackViews;
            return this;
        }
        public Builder withShowNavigation(boolean showNavigation) {
            this.showNavigation = showNavigation;
            return this;
        }
        public Builder withShowTitleBar(boolean showTitleBar) {
            this.showTitleBar = showTitleBar;
            return this;
        }
        public Builder withAllowsBack(boolean allowsBack) {
            this.allowsBack = allowsBack;
            return this;
        }
        public Builder withAllowsRefresh(boolean allowsRefresh) {
            this.allowsRefresh = allowsRefresh;
            return this;
        }
        public Builder withOpenExternally(boolean openExternally) {
            this.openExternally = openExternally;
            return this;
        }
        public Builder withCloseOnFinish(boolean closeOnFinish) {
            this.closeOnFinish = closeOnFinish;
            return this;
        }
        public Builder withHasLoader(boolean hasLoader) {
            this.hasLoader = hasLoader;
            return this;
        }
        public Builder withButtons(List<CommandButtonData> buttons) {
            this.buttons = buttons;
            return this;
        }

        /**
         * The description's title becomes the tag, not the title, so getTitle stays null unless
         * withTitle is called. Back is allowed only when isToolbarVisible returns true; for
         * example, a description with no title bar and an HTTP method other than 1 gives
         * allowsBack false.
         */
        private Builder applyDescription(WebViewDescription webViewDescription) {
            this.url = webViewDescription.getUrl();
            withTag(webViewDescription.getTitle());
            withShouldStackViews(webViewDescription.isNavigationShouldStack());
            withShowTitleBar(webViewDescription.isShowTitleBar());
            withOpenExternally(webViewDescription.isOpenUrlExternally());
            withAllowsBack(isToolbarVisible(webViewDescription));
            return this;
        }
    }
}
