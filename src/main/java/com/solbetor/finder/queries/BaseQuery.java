/*
 * Runs one server call in three stages. start() asks the subclass for a request and stamps it with
 * device, network, language, location, time, version and root-state fields. It then either
 * schedules a delayed "unavailable" failure when required ids are missing, or registers with
 * ClientProvider to wait for an ApiClient. When onClientReady fires, a QueryTask sends the request
 * off the main thread, as JSON or as delimited parameters depending on mode. It parses the reply
 * with the query's Gson and passes it to deliver, which routes it to the listener's onSuccess,
 * onInvalidRequestHash or onFailure. Subclasses supply the endpoint, operation id, response type
 * and query name, and may override the base URL or parsing.
 */
package com.solbetor.finder.queries;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.MickeyMart.finder.R;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.ClientProvider;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.helpers.ApiClient;
import com.solbetor.finder.entities.configuration.OpenStoreVersion;
import com.solbetor.finder.entities.promotions.Deal;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.slides.SlideItem;
import com.solbetor.finder.entities.stations.Photo;
import com.solbetor.finder.entities.styledviewdata.Data;
import com.solbetor.finder.entities.styledviewdata.StateColor;
import com.solbetor.finder.entities.styledviewdata.StyledButton;
import com.solbetor.finder.entities.styledviewdata.StyledDivider;
import com.solbetor.finder.entities.styledviewdata.StyledSlideScreen;
import com.solbetor.finder.entities.styledviewdata.StyledTableCell;
import com.solbetor.finder.entities.styledviewdata.StyledTextField;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.deserializers.DataDeserializer;
import com.solbetor.finder.queries.deserializers.DealDeserializer;
import com.solbetor.finder.queries.deserializers.PhotoDeserializer;
import com.solbetor.finder.queries.deserializers.StateColorDeserializer;
import com.solbetor.finder.queries.deserializers.StyledButtonDeserializer;
import com.solbetor.finder.queries.deserializers.StyledDividerDeserializer;
import com.solbetor.finder.queries.deserializers.StyledScreenDeserializer;
import com.solbetor.finder.queries.deserializers.StyledTextFieldDeserializer;
import com.solbetor.finder.slides.SlideDeserializer;
import com.solbetor.finder.util.DictionaryUtils;
import com.solbetor.finder.util.EncryptionUtils;
import com.solbetor.finder.util.Logger;
import com.solbetor.finder.util.PermissionUtils;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.SystemUtils;
import com.solbetor.finder.util.ViewFactory;
import com.solbetor.finder.util.security.RootDetector;
import com.solbetor.finder.screens.StandardActivity;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Date;

public abstract class BaseQuery<PAYLOAD extends BasePayload, REQUEST extends BaseRequest> implements ClientProvider.ClientListener {
    protected Context context;
    protected ResponseListener callback;
    protected Gson gson = createGson();
    // 1 sends the request as a JSON body, 2 as delimited parameters
    private int mode = 1;
    private REQUEST request;
    /**
     * Both stay null until onClientReady runs; cancel checks them for null.
     */
    private BaseQuery<PAYLOAD, REQUEST>.QueryTask task;
    private ApiClient transport;

    public BaseQuery(Context context, ResponseListener callback) {
        this.context = context;
        this.callback = callback;
    }

    public void start() {
        // The request must exist before prepareRequest and isRequestIncomplete, which both
        // dereference it.
        this.request = createRequest();
        prepareRequest();
        // The check runs after prepareRequest, so it tests the values just copied from the app.
        // For example, a configured gas network id of 0 makes the request incomplete, and nothing
        // is sent.
        if (this.isRequestIncomplete()) {
            buildRequest();
        } else {
            // Sending is deferred until ClientProvider calls back onClientReady.
            ClientProvider.getInstance().register(this);
        }
    }

    @Override
    public void onClientReady(ApiClient client) {
        this.transport = client;
        // A new task replaces any earlier one, so cancel only reaches the most recent task.
        this.task = new QueryTask();
        task.execute();
    }

    private void buildRequest() {
        // Without a listener, or when the context is not a StandardActivity, an incomplete request
        // is dropped with no callback at all.
        if (callback != null && context instanceof StandardActivity) {

            final StandardActivity activity = (StandardActivity) context;

            // The failure arrives 1.5 seconds later on the activity's handler. It carries the
            // configured unavailable message, and the activity's buttons are re-enabled.
            activity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseResponse<BasePayload> response = new BaseResponse<>();
                    response.setMessage(activity.getGbApplication().getConfig().getUnavailableMessage());
                    callback.onFailure(getOperationId(), response);
                    activity.enableButtons();
                }
            }, 1500L);
        }
    }

    public boolean isRequestIncomplete() {
        // Incomplete when the device id or device type id is blank by StringUtils.isBlank, or when
        // the gas network id is below 1.
        return StringUtils.isBlank(request.getDeviceId()) || request.getGasNetworkId() < 1 || StringUtils.isBlank(request.getDeviceTypeId());
    }

    public void cancel() {
        // Cancels both the transport's requests for this endpoint and the task. Before
        // onClientReady both are null, so cancel does nothing.
        if (transport != null && context != null)
            transport.cancelRequests(getEndpoint(context));
        if (task != null)
            task.cancel(true);
    }

    private void prepareRequest() {
        GBApplication app = GBApplication.getInstance();
        request.setDeviceId(app.getFlowManager().getDeviceId(context));
        request.setGasNetworkId(app.getConfig().getGasNetworkId());
        request.setDeviceTypeId(context.getString(R.string.device_type));
        // A language code already set by the subclass is kept; only an empty one is replaced by
        // the stored preference.
        if (StringUtils.isEmpty(request.getLanguageCode())) {
            request.setLanguageCode(new Preferences(app).getLanguageCode());
        }
        attachCurrentLocation(request, context);
        // The current time in epoch milliseconds as a decimal string, for example "1700000000000".
        request.setDeviceTime(String.valueOf(new Date().getTime()));
        request.setOpenStoreVersion(buildOpenStoreVersion());
        request.setRooted(new RootDetector().isRooted());
    }

    protected void attachCurrentLocation(BaseRequest request, Context context) {
        // Contexts that are not a StandardActivity attach nothing, leaving the request's
        // coordinates as they were.
        Location location = null;
        if (context instanceof StandardActivity) {
            // When isMarshmallowOrLater is true and location permission is missing, a 0,0 location
            // is sent instead of the last known position.
            if (SystemUtils.isMarshmallowOrLater() && !PermissionUtils.hasLocationPermission((StandardActivity) context)) {
                location = new Location("");
                location.setLongitude(0D);
                location.setLatitude(0D);
                this.attachLocation(request, location);
            } else {
                location = ((StandardActivity) context).getLastLocation(-9999);
                this.attachLocation(request, location);
            }
        }
    }

    protected void attachLocation(BaseRequest request, Location location) {
        // A null location, such as no last known fix, leaves the request's latitude and longitude
        // untouched.
        if (location != null) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            request.setDeviceLatitude(lat);
            request.setDeviceLongitude(lon);
        }
    }

    private OpenStoreVersion buildOpenStoreVersion() {
        return new OpenStoreVersion(GBApplication.getInstance().getConfig().getAppVersionInfo());
    }

    /**
     * UPPER_CAMEL_CASE maps Java field names such as deviceId to JSON keys such as DeviceId, for
     * both reading and writing. StyledTableCell and StyledSlideScreen share
     * StyledScreenDeserializer.
     */
    public static Gson createGson() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .registerTypeAdapter(Data.class, new DataDeserializer())
                .registerTypeAdapter(StateColor.class, new StateColorDeserializer())
                .registerTypeAdapter(StyledButton.class, new StyledButtonDeserializer())
                .registerTypeAdapter(StyledDivider.class, new StyledDividerDeserializer())
                .registerTypeAdapter(SlideItem.class, new SlideDeserializer())
                .registerTypeAdapter(StyledTableCell.class, new StyledScreenDeserializer())
                .registerTypeAdapter(StyledSlideScreen.class, new StyledScreenDeserializer())
                .registerTypeAdapter(StyledTextField.class, new StyledTextFieldDeserializer())
                .registerTypeAdapter(Photo.class, new PhotoDeserializer())
                .registerTypeAdapter(Deal.class, new DealDeserializer())
                .create();
    }

    /**
     * Overridable so a query can target another host. The full URL is getBaseUrl() followed by
     * getEndpoint(context).
     */
    protected String getBaseUrl() {
        return getServerBaseUrl();
    }

    public static String getServerBaseUrl() {
        return GBApplication.getInstance().getConfig().getServerUrl();
    }

    /**
     * With a null callback nothing happens, not even attaching the request. Otherwise the
     * originating request is attached, and dispatch runs on the listener's handler if it has one,
     * or directly on the calling thread.
     */
    public void deliver(final BaseResponse<? extends BasePayload> response) {
        if (callback != null) {
            response.setRequest(request);
            if (callback.getHandler() != null) {
                callback.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(response);
                    }
                });
            } else {
                dispatch(response);
            }
        }
    }

    protected BaseResponse<PAYLOAD> parseResponse(String response) {
        // A malformed body makes fromJson throw. An empty body makes fromJson return null, so
        // setRawResponse throws. runQuery catches both and substitutes the generic error response.
        BaseResponse<PAYLOAD> parsed = gson.fromJson(response, getResponseType());
        parsed.setRawResponse(response);
        return parsed;
    }

    private void dispatch(BaseResponse<? extends BasePayload> response) {
        if (callback != null) {
            // Only response code 1 counts as success. Any other code fails, and the
            // invalid-request-hash error code is routed separately with this query passed along.
            // For example, buildErrorResponse's code 2 reaches onFailure.
            if (response.getResponseCode() == 1) {
                callback.onSuccess(getOperationId(), response);
            } else {
                if (response.getErrorCode() == BaseResponse.ErrorCodes.INVALID_REQUEST_SIGNAL_HASH.getValue()) {
                    callback.onInvalidRequestHash(getOperationId(), response, this);
                } else {
                    callback.onFailure(getOperationId(), response);
                }
            }
        }
    }

    /**
     * Read by sendRequest and logRequest each time the task sends, so it must be set before
     * onClientReady runs.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    protected abstract REQUEST createRequest();

    protected abstract String getEndpoint(Context context);

    protected abstract int getOperationId();

    protected abstract Type getResponseType();

    protected abstract String getQueryName();

    /**
     * A non-static inner class, so it reads the enclosing query's request, mode, transport, gson
     * and context directly.
     */
    private class QueryTask extends AsyncTask<Void, Void, BaseResponse<PAYLOAD>> {

        /**
         * Runs on the AsyncTask background thread. When the transport returns null or parsing
         * throws, it returns the generic error response instead of a parsed one.
         */
        protected BaseResponse<PAYLOAD> runQuery(Void... arg0) {
            BaseResponse<PAYLOAD> r = null;
            String url = getBaseUrl() + getEndpoint(context);

            logRequest(gson, url);
            logLastQuery(url);

            String response = sendRequest(gson, url);

            if (response == null) {
                r = buildErrorResponse();
            } else {
                if (ViewFactory.isDebugMode() || ViewFactory.isLoggingEnabled())
                    Logger.logVerbose("Response", response);
                try {
                    r = parseResponse(response);
                } catch (Exception ex) {
                    Logger.logErrorWithCause("BaseQuery", ex.getMessage(), ex);
                    r = buildErrorResponse();
                }
            }

            return r;
        }

        private String sendRequest(Gson gson, String url) {
            String response;

            // Mode 2 sends the request as GET parameters; mode 1 and any other value post it as
            // JSON.
            switch (mode) {
                case 2:
                    response = sendDelimited(url);
                    break;
                case 1:
                    response = sendJson(gson, url);
                    break;
                default:
                    response = sendJson(gson, url);
            }

            return response;
        }

        private String sendJson(Gson gson, String url) {
            return transport.postJson(url, gson.toJson(request), request, context);
        }

        private String sendDelimited(String url) {
            // DictionaryUtils.toStringMap(request, "|") turns the request into the parameter map
            // sent with the GET.
            return transport.get(url, DictionaryUtils.toStringMap(request, "|"), context);
        }

        protected void deliverResult(BaseResponse<PAYLOAD> r) {
            deliver(r);
            // AsyncTask calls onCancelled instead of onPostExecute once a task is cancelled, so a
            // cancelled query delivers nothing to its listener.
            super.onPostExecute(r);
        }

        private BaseResponse<PAYLOAD> buildErrorResponse() {
            BaseResponse<PAYLOAD> r = new BaseResponse<>();
            // Code 2 is not 1, so dispatch sends this to onFailure, carrying the configured
            // generic message and no payload.
            r.setResponseCode(2);
            r.setMessage(GBApplication.getInstance().getConfig().getGenericErrorMessage());
            r.setPayload(null);
            return r;
        }

        @Override
        protected void onPostExecute(BaseResponse<PAYLOAD> r) {
            deliverResult(r);
        }

        @Override
        protected BaseResponse<PAYLOAD> doInBackground(Void... params) {
            return runQuery(params);
        }

        private void logRequest(Gson gson, String url) {
            // Requires debug mode, unlike the response logging, which also runs with only logging
            // enabled. A mode other than 1 or 2 logs just the URL.
            if (ViewFactory.isDebugMode() && gson != null && request != null) {
                Logger.logInfo("WebServiceRequests", url);
                switch (mode) {
                    case 1:
                        Logger.logInfo("WebServiceRequests", gson.toJson(request));
                        break;
                    case 2:
                        Logger.logInfo("WebServiceRequests", DictionaryUtils.toStringMap(request, "|").toString());
                        break;
                }
            }
        }

        private void logLastQuery(String url) {
            // Records the query name and URL with the crash reporter before the request is sent.
            com.crash.reporting.CrashReporter.setString("last_query", getQueryName());
            com.crash.reporting.CrashReporter.setString("last_url", url);
            // Each encrypted value has its own try block, so a failure with the first is logged
            // and does not stop the second.
            try {
                com.crash.reporting.CrashReporter.setString("A thing", EncryptionUtils.encrypt("An Encrypted Thing", request.getDeviceId()));
            } catch (Exception ex) {
                Logger.logErrorWithCause(this.getClass().getSimpleName(), ex.getMessage(), ex);
            }
            try {
                com.crash.reporting.CrashReporter.setString("Another thing", EncryptionUtils.encrypt("Another Encrypted Thing", URLEncoder.encode(SystemUtils.getSerial(), "UTF-8")));
            } catch (Exception ex) {
                Logger.logErrorWithCause(this.getClass().getSimpleName(), ex.getMessage(), ex);
            }
        }
    }
}
