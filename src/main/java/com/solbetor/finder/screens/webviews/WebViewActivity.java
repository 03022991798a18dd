/*
 * Resolves a URL and title from the extras in prepareData. buildContent then does one of three
 * things: it closes at once when there is no URL, hands the URL to an external viewer, or fills
 * screenLayout with a JavaScript-enabled WebView. Every finished page load goes through
 * checkGrantResult, which acts only on a grant page. It compares the page URL with the init
 * payload's success and error page names and ends the screen through finishGrant. Back moves
 * through the WebView's own history first, when that is allowed.
 */
package com.solbetor.finder.screens.webviews;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.solbetor.finder.entities.queries.responses.payloads.InitPayload;
import com.solbetor.finder.map.WebViewConfig;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.StringUtils;

/**
 * Shows a web page: the "webview_config" extra (a WebViewConfig), or the "url" and "title" extras.
 * A config that opens externally hands the page to the browser. A social network grant page
 * ("social_media_id") ends with result 45646511 once it reaches the success or error page,
 * "webview_success" telling which.
 */
public class WebViewActivity extends StandardActivity {
    private WebView webView;
    private WebViewConfig config;
    private String url;
    private String title;
    private boolean grantPage;

    @Override
    protected void prepareData(Bundle bundle) {
        if (bundle != null) {
            config = (WebViewConfig) bundle.getSerializable("webview_config");
            // A config takes precedence: when present, its url and title are used and the plain
            // extras are ignored.
            url = config != null ? config.getUrl() : bundle.getString("url");
            title = config != null ? config.getTitle() : bundle.getString("title");
            // The check-in screen opens the grant page through a config.
            grantPage = bundle.containsKey("social_media_id") || url != null && hasInitPayload()
                    && url.startsWith(String.valueOf(getInitPayload().getGrantSocialMediaUrl()));
        }
    }

    @Override
    protected void buildContent(Bundle bundle) {
        // With a null or empty URL there is nothing to show, so the screen closes without setting
        // a result.
        if (StringUtils.isEmpty(url)) {
            finish();
            return;
        }
        // Opening externally finishes this activity straight away, so it never reports a grant
        // result.
        if (config != null && config.isOpenExternally()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            finish();
            return;
        }
        if (config != null) {
            config.setActivity(this);
        }
        if (title != null) {
            setTitle(title);
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                // Called after every completed page load, so each page the user reaches is
                // checked, not only the first.
                checkGrantResult(pageUrl);
            }
        });
        screenLayout.removeAllViews();
        // -1, -1 is MATCH_PARENT in both directions; weight 1 lets the WebView take the remaining
        // height of screenLayout.
        screenLayout.addView(webView, new LinearLayout.LayoutParams(-1, -1, 1.0F));
        // A page with a request (HttpMethod 1) is posted with it, as JSON like the app's queries.
        if (config != null && config.getRequest() != null) {
            // postUrl issues a POST with the serialized request as its body, whereas loadUrl below
            // issues a plain GET.
            webView.postUrl(url, BaseQuery.createGson().toJson(config.getRequest()).getBytes());
        } else {
            webView.loadUrl(url);
        }
    }

    private void checkGrantResult(String pageUrl) {
        // Only grant pages with an init payload are checked; any other page load changes nothing.
        if (!grantPage || !hasInitPayload() || pageUrl == null) {
            return;
        }
        InitPayload payload = getInitPayload();
        String successPage = payload.getGrantSocialMediaSuccessPageName();
        String errorPage = payload.getGrantSocialMediaErrorPageName();
        // Matching is by substring, so a success page name of "done" matches
        // ".../grant/done?code=1". Success is tested first, so a URL holding both names counts as
        // success. An empty name never matches.
        if (!StringUtils.isEmpty(successPage) && pageUrl.contains(successPage)) {
            finishGrant(true);
        } else if (!StringUtils.isEmpty(errorPage) && pageUrl.contains(errorPage)) {
            finishGrant(false);
        }
    }

    private void finishGrant(boolean success) {
        Intent data = new Intent();
        data.putExtra("webview_success", success);
        // Success and failure both come back under this one result code and are told apart by the
        // boolean extra.
        setResult(45646511, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history unless the config forbids it; a screen opened with
        // plain extras always allows it.
        if (webView != null && webView.canGoBack() && (config == null || config.isAllowsBack())) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public String getStyleId() {
        return "WebViewScreen";
    }

    @Override
    protected String getScreenTitle() {
        // When a URL is known, the address itself is the title.
        return url != null ? url : "Web View";
    }
}
