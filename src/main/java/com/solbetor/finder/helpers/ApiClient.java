/*
 * Sends HTTP GET and JSON POST requests through one OkHttp client whose TLS trust decisions come
 * from a pinning trust manager built from the fingerprint list below. The constructor configures
 * the client once with the pinned socket factory, 30-second connect and read timeouts, redirect
 * following, connection retry, and a network interceptor that adds a user-agent string built from
 * the package name and version. postJson adds two headers: a signature of the body keyed by
 * getAuthSecret, and an app header from buildAppHeader. get sends only the URL and its query
 * parameters. Both tag each request with its URL string and return the response body as text, or
 * null.
 */
package com.solbetor.finder.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.security.ssl.pinning.trust.PinnedTrustManager;
import com.solbetor.finder.security.ssl.pinning.trust.TrustedKeyStore;
import com.solbetor.finder.util.Logger;
import com.solbetor.finder.util.NetworkUtils;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.http.UserAgentInterceptor;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class ApiClient {

    // Pinned certificate fingerprints
    private final static String[] certificatePins = new String[] {
            "9ccc6ac7820f0da26828372dd60445d2fc379be5",
            "f973a9eef6f85c81e4bbbff5a35da436b0773b48",
            "1139671d91f296c226a3afe1c4922c76bddb969d",
            "9b0b4abc1232f6aa88c7ac615b0cadd945f358d7",
            "423b11f8356c4b8ecc8eb1aa42460501761b7b1b",
            "fa206c95d2c691bf9021cdb6763b993db3e32d61",
            "a80ef1115d5c6203de7bd511bf0d6c7866b0e749",
            "927125d7d0f3c3002dbcafc0000a617866859211",
            "9c260a1d64d9ea86ed93568c95ce5cab5a06e479",
            "608b20d69d9e128f3571182c0c002233deb5638f",
            "aa18b488188b9845bae9f729e801cbcecabd8524",
            "360717ba794ef8252403d0b994e76ff7782327c5",
            "7f32a43180f7a49a57025c74a590ee2f40b3aa6d",
            "f8e70b6185012ff29bef0d1a5c51ad9da825b528",
            "8dd8b179258dd97e417e6a23b70e5780ac2e756b",
            "f844dbc33e654b639fca448398f81d2e3335e689",
            "c04990e5dcd50c98a955923e9e951f7ad07961b1",
    };

    private OkHttpClient client;
    /**
     * Content type for postJson bodies, which means the body string is sent encoded as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private String userAgent;

    public ApiClient(Context context)
    {
        initClient(context);
    }

    private void initClient(Context context)
    {
        client = new OkHttpClient();
        // Set before any request is built, so no call from this client uses the platform's default
        // trust checks.
        client.setSslSocketFactory(createPinnedSocketFactory(context, certificatePins));
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setFollowSslRedirects(true);
        client.setFollowRedirects(true);
        client.setRetryOnConnectionFailure(true);

        // Must run before the interceptor is created, because the interceptor receives the
        // userAgent string as it stands at that moment.
        loadUserAgent(context);
        client.networkInterceptors().add(new UserAgentInterceptor(userAgent));
    }

    public static SSLSocketFactory createPinnedSocketFactory(Context context, String[] pins) {
        try {
            // This single trust manager replaces the default ones, so the handshake's trust
            // decision rests on PinnedTrustManager and the key store from TrustedKeyStore alone.
            TrustManager pinningTrustManager = new PinnedTrustManager(TrustedKeyStore.getInstance(context), pins, 0L);
            TrustManager[] trustManagers = new TrustManager[] { pinningTrustManager };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered; a null SecureRandom lets
            // the provider use its default source.
            sslContext.init(null, trustManagers, null);
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // A failure here is raised as an AssertionError rather than returned, so a caller
            // never receives a client without the pinned factory.
            throw new AssertionError(e);
        }
    }

    private void loadUserAgent(Context context)
    {
        // No separator goes before "Version". For example, package com.solbetor.finder with
        // versionName 5.0 gives "Android com.solbetor.finderVersion 5.0".
        userAgent = "Android " + context.getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Identifying the app version
            userAgent += "Version " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package cannot be found, the agent reads, for example, "Android
            // com.solbetor.finderVersion not available".
            userAgent += "Version not available";
        }
    }

    /**
     * Performs a post call with a json body with the given url. The response will be returned.
     */
    public String postJson(String url, String body, BaseRequest baseRequest, Context context)
    {
        // Stays null when the context is null, the URL is empty or the call throws, so callers
        // must treat null as failure.
        String response = null;

        if(context == null || StringUtils.isEmpty(url))
        {
            return response;
        }

        RequestBody requestBody = RequestBody.create(JSON, body);

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .tag(url)
                .addHeader("X-OpenStore-Auth", NetworkUtils.signRequest(body, getAuthSecret()))
                .addHeader("HTTP_X_OPENSTORE_APP", buildAppHeader(baseRequest, context))
                .build();

        try
        {
            // Any HTTP status yields the body text, because OkHttp's execute throws only on I/O
            // failure or cancellation. Error statuses are not told apart from success here.
            response = client.newCall(request).execute().body().string();
        }
        catch (Exception e)
        {
            Logger.logErrorWithCause(getClass().getSimpleName(), e.getMessage(), e);
        }

        return response;
    }

    public String get(String url, Map<String, String> queryStringParams, Context context)
    {
        String response = null;

        if(context == null || StringUtils.isEmpty(url))
        {
            return response;
        }

        try
        {
            // Building the URL is inside the try, so any exception from it is also logged and
            // yields null.
            HttpUrl urlBuilder = NetworkUtils.buildUrl(url, queryStringParams);
            Request request = new Request.Builder()
                    .url(urlBuilder)
                    .tag(url)
                    .build();

            response = client.newCall(request).execute().body().string();
        }
        catch (Exception e)
        {
            Logger.logErrorWithCause(getClass().getSimpleName(), e.getMessage(), e);
        }

        return response;
    }

    /**
     * Cancels any in progress requests with the given tag
     * Tag is a string that represents which requests to cancel
     */
    public void cancelRequests(String tag)
    {
        try
        {
            if(client != null)
            {
                // Cancels queued and running calls whose tag equals the given object; here the
                // tags are the url strings passed to postJson and get.
                client.cancel(tag);
            }
        }
        catch (Exception e)
        {
            Logger.logErrorWithCause(getClass().getSimpleName(), e.getMessage(), e);
        }

    }
    private String buildAppHeader(BaseRequest request, Context context)
    {
        final StringBuilder sb = new StringBuilder();

        // Each part comes from the request except the device id, which comes from the
        // application's flow manager.
        final String gasNetworkId = String.valueOf(request.getGasNetworkId());
        final String openStoreVersion = request.getOpenStoreVersion().toString();
        final String  x_openstore_deviceId = GBApplication.getInstance().getFlowManager().getDeviceId(context);

        sb.append(gasNetworkId)
                .append("/")
                .append(openStoreVersion)
                .append("/")
                .append(x_openstore_deviceId);

        return sb.toString();
    }

    /**
     * Signing key is the init response's request token followed by the fixed secret. Before any
     * response exists, it is the secret alone.
     */
    public static String getAuthSecret()
    {
        GBApplication app = GBApplication.getInstance();
        String authSecret = "YOUR_OPENSTORE_AUTH_SECRET";
        // initResponse is read twice, so its payload must be non-null whenever initResponse is
        // set.
        String token = app.getFlowManager().initResponse != null ? app.getFlowManager().initResponse.getPayload().getRequestToken() + authSecret : authSecret;

        return token;
    }


}
