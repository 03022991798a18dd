/*
 * Application singleton that builds and holds the app-wide services: preference store,
 * AppSettings, SessionState, AnalyticsTracker, a RequestQueue and a Google API client for location
 * services. onCreate sets the static instance first, so anything created afterwards can reach it
 * through getInstance. It creates each service only if its field is still null. The API client
 * reports connection success and failure as EventBus events, and callers start and stop the
 * connection through connectApiClient and disconnectApiClient. Two static helpers wrap
 * NotificationRegistration for prompting and registering.
 */
package com.solbetor.finder.application;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.helpers.NotificationRegistration;
import com.solbetor.finder.startup.ConfigCacheWriter;
import com.solbetor.finder.models.map.events.EmptyHolderOne;
import com.solbetor.finder.models.map.events.ConnectionHolder;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.GeneralUtils;
import com.solbetor.finder.util.Logger;
import com.solbetor.finder.util.storage.PreferenceStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import de.greenrobot.event.EventBus;
import io.fabric.sdk.android.Fabric;

public class GBApplication extends Application implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static GBApplication instance;
    private Environment environment;
    private PreferenceStore preferences;
    private SessionState flowManager;
    private AnalyticsTracker analytics;
    private AppSettings config;
    private GoogleApiClient apiClient;
    private RequestQueue imageCache;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install belongs in attachBaseContext, before classes from secondary dex files
        // are needed.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The newest instance is the one the process runs on.
        instance = this;
        environment = Environment.getInstance();
        if (preferences == null) {
            preferences = new PreferenceStore(this);
        }
        if (config == null) {
            config = new AppSettings();
        }
        new ConfigCacheWriter().apply(new Preferences(instance));
        if (flowManager == null) {
            flowManager = new SessionState();
        }
        // AnalyticsTracker is created after config because its constructor reads the settings
        // through getConfig.
        if (analytics == null) {
            analytics = new AnalyticsTracker(this);
        }
        if (imageCache == null) {
            imageCache = new RequestQueue();
        }
        GeneralUtils.init(this);
        Fabric.with(this, new Crashlytics());
        // The client is only built here; connectApiClient starts the connection.
        apiClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static GBApplication getInstance() {
        return instance;
    }

    public static boolean showNoticeDialog(StandardActivity activity, DialogInterface.OnDismissListener dismissListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Returns what promptAndRegister returns; LaunchFlow proceeds only when it is true.
        return new NotificationRegistration().promptAndRegister(activity, dismissListener, cancelListener);
    }

    public static void showSimpleDialog(StandardActivity activity) {
        new NotificationRegistration().register(activity);
    }

    public PreferenceStore getPreferences() {
        // Recreates the store on demand, so callers get a non-null store even when onCreate has
        // not set one.
        ensurePreferences();
        return preferences;
    }

    private void ensurePreferences() {
        if (preferences == null) {
            preferences = new PreferenceStore(this);
        }
    }

    public AppSettings getConfig() {
        return config;
    }

    public SessionState getFlowManager() {
        return flowManager;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public RequestQueue getImageCache() {
        return imageCache;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Posts an empty marker event so subscribers learn the client is connected.
        EventBus.getDefault().post(new EmptyHolderOne());
    }

    public void connectApiClient() {
        // Skips the call while the client is already connected or connecting, so repeated calls
        // start at most one attempt.
        if (apiClient != null && !apiClient.isConnected() && !apiClient.isConnecting()) {
            try {
                apiClient.connect();
            } catch (IllegalStateException | java.lang.VerifyError ex) {
                Logger.logException(getClass().getSimpleName(), ex);
            }
        }
    }

    public void disconnectApiClient() {
        if (apiClient != null) {
            try {
                apiClient.disconnect();
            } catch (IllegalStateException | java.lang.VerifyError ex) {
                Logger.logException(getClass().getSimpleName(), ex);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once after a suspension; connectApiClient's guards stop duplicate
        // attempts.
        connectApiClient();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Hands the failure result to subscribers inside a ConnectionHolder event.
        EventBus.getDefault().post(new ConnectionHolder(result));
    }

    @Override
    public void onLocationChanged(Location location) {
    }
}
