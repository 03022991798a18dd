/*
 * Gets a GCM registration id for the device and sends it to the server through query tasks.
 * promptAndRegister first checks Play Services through the inherited error dialog. It then reuses
 * the id saved in preferences if that id was stored under the current app version, or fetches a
 * new one on a worker thread and submits it when done. register instead sends the stored id, which
 * may be empty, through ClearNotificationRegistrationTask. activity and prefs are set by whichever
 * entry method runs and are needed by every later step, including the background fetch.
 */
package com.solbetor.finder.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.NotificationsRegistrationRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.helpers.playservices.PlayServicesErrorHandler;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.queries.ClearNotificationRegistrationTask;
import com.solbetor.finder.queries.SetNotificationRegistrationTask;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.StringUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers this device's GCM id with the server. The ResponseListener callbacks are all empty,
 * so query results are ignored here.
 */
public class NotificationRegistration extends PlayServicesErrorHandler implements ResponseListener {

    /**
     * Set on each entry call. getHandler and both tasks use it, so it must be assigned before any
     * query starts.
     */
    private StandardActivity activity;
    private Preferences prefs;

    @Override
    public Handler getHandler() {
        return activity.getHandler();
    }

    public boolean promptAndRegister(StandardActivity standardActivity,
                                     DialogInterface.OnDismissListener dismissListener,
                                  DialogInterface.OnCancelListener cancelListener){
        activity = standardActivity;
        // Registration proceeds only when this returns true; otherwise nothing is saved or sent,
        // and false is returned.
        boolean playServicesOK = showErrorDialog((Activity) activity, dismissListener, cancelListener);
        if (playServicesOK){
            prefs = new Preferences(activity);
            String registrationId = getStoredRegistrationId();
            if (StringUtils.isEmpty(registrationId)){
                fetchGcmRegistrationId();
            }else{
                submitRegistrationId(registrationId);
            }
            return true;
        }
        return false;
    }

    public void register(StandardActivity standardActivity){
        activity = standardActivity;
        prefs = new Preferences(activity);
        String registrationId = getStoredRegistrationId();
        // There is no Play Services check and no fetch here, so an empty or outdated stored id is
        // sent as the empty string.
        createNotificationRegistration(registrationId);
    }

    private String getStoredRegistrationId(){
        String registrationId = prefs.getRegistrationId();
        // An empty saved id is returned as it is, without the version check.
        if (!registrationId.isEmpty()){
            int savedVersion = prefs.getRegistrationVersion();
            int currentVersion = getRegistrationVersion();
            // An id saved under another app version is discarded; for example, saved 41 and
            // current 42 gives an empty id and forces a new fetch. A current version of -1 skips
            // this check.
            if (savedVersion != currentVersion && currentVersion > -1){
                registrationId = "";
            }
        }
        return registrationId;
    }

    private void saveRegistrationId(String regId){
        int currentVersion = getRegistrationVersion();
        prefs.setRegistrationId(regId);
        // The version is stored with the id so that getStoredRegistrationId can later tell whether
        // the id predates an app update.
        prefs.setRegistrationVersion(currentVersion);
    }

    private void fetchGcmRegistrationId(){
        new AsyncTask(){

            @Override
            protected Object doInBackground(Object[] params) {
                // Runs on a worker thread, and the parameters are not used.
                return fetchRegistrationId((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                // Runs on the main thread and submits the result even when every attempt failed
                // and the result is empty.
                handleRegistrationId((String) o);
            }

            protected String fetchRegistrationId(Void... params) {
                String registrationId = "";
                boolean hasRegistration = false;
                // Makes up to five register attempts; once one yields a non-empty id, the
                // remaining iterations do nothing.
                for (int i = 0; i < 5; i++) {
                    if (!hasRegistration) {
                        try {
                            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
                            registrationId = gcm.register("YOUR_GCM_SENDER_ID");
                            // Each returned id is saved with the current version before it is
                            // checked, so an empty result is also written.
                            saveRegistrationId(registrationId);
                            hasRegistration = !StringUtils.isEmpty(registrationId);
                        } catch (IOException ex) {
                            // An I/O failure leaves the result empty, and the next iteration tries
                            // again.
                            registrationId = "";
                        }
                    }
                }
                return registrationId;
            }

            protected void handleRegistrationId(String registrationId) {
                submitRegistrationId(registrationId);
            }
        }.execute(new Void[]{null, null, null});
    }

    private void submitRegistrationId(String registrationId){
        updateNotificationRegistration(registrationId);
    }

    private int getRegistrationVersion(){
        // The registration version is the app version reported by AppSettings.
        return AppSettings.getAppVersion();
    }

    private void updateNotificationRegistration(String registrationId){
        NotificationsRegistrationRequest request = buildRegistrationRequest(registrationId);
        SetNotificationRegistrationTask notRegTask = new SetNotificationRegistrationTask(activity, this, request);
        notRegTask.start();
    }

    private void createNotificationRegistration(String registrationId){
        NotificationsRegistrationRequest request = buildRegistrationRequest(registrationId);
        ClearNotificationRegistrationTask notRegTask = new ClearNotificationRegistrationTask(activity, this, request);
        notRegTask.start();
    }

    private NotificationsRegistrationRequest buildRegistrationRequest(String registrationId){
        NotificationsRegistrationRequest request = new NotificationsRegistrationRequest();
        request.setRegistrationId(registrationId);
        return request;
    }

    @Override
    public void onSuccess(int calledFrom, BaseResponse<? extends BasePayload> response) {
    }

    @Override
    public void onFailure(int calledFrom, BaseResponse<? extends BasePayload> response) {
    }

    @Override
    public void onInvalidRequestHash(int calledFrom, BaseResponse<? extends BasePayload> response, BaseQuery<? extends BasePayload, ? extends BaseRequest> locationQuery) {
    }


}
