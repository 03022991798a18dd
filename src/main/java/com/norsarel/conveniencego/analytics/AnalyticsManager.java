/*
 * Sends screen views, events, exception reports and timing hits to Google Analytics through one
 * shared instance, which is built from an Application or Activity context. Each hit goes first to
 * a default tracker chosen by environment, then to every tracker id that AppController lists for
 * the lab or release environment; trackers are created on demand and cached by id. Timers live in
 * memory as start values or running totals keyed by label, so startTimer or addInterval must run
 * before stopTimer or sendInterval can send anything. Hits are sent only when BuildFlags.DEBUG is
 * true, and send failures are logged rather than thrown.
 */
package com.norsarel.conveniencego.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.BuildFlags;
import com.norsarel.conveniencego.session.DiagnosticLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsManager {

    private static final String TAG = AnalyticsManager.class.getSimpleName();

    private Context context;

    private GoogleAnalytics analytics;

    private Tracker defaultTracker;

    /**
     * Cache of trackers keyed by tracker id, holding the default tracker under its own id plus any
     * tracker created by getTracker.
     */
    private Map<String, Tracker> trackers;

    /**
     * Single shared instance, set on the first getInstance call.
     */
    private static AnalyticsManager instance;

    private DiagnosticLogger log = DiagnosticLogger.getInstance();

    /**
     * Keyed by timer label, this map holds either a start value from startTimer or a running total
     * from addInterval. Entries are never removed here, so a later start overwrites the old one
     * and later adds keep summing.
     */
    private Map<String, Long> timers;


    /**
     * Accepts only an Application or an Activity, and takes the application context from an
     * Activity; any other Context, such as a Service, throws a RuntimeException.
     */
    private AnalyticsManager(Context context) {
        if (context instanceof Application) {
            initTrackers(context);
        } else if (context instanceof Activity) {
            initTrackers(context.getApplicationContext());
        } else {
            throw new RuntimeException("Context must be Application or Activity");
        }
        timers = new HashMap<>();
    }

    /**
     * The context matters only on the first call; later calls return the existing instance and
     * ignore their argument. The method is synchronized so that concurrent first calls build a
     * single instance.
     */
    public synchronized static AnalyticsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsManager(context);
        }
        return instance;
    }

    /**
     * Picks the default tracker id from AppController's lab flag. The finally block logs the
     * chosen id before the value is returned.
     */
    private String getTrackerId() {
        log.info(TAG);
        String tracker = null;
        try {
            if (AppController.getInstance().isLabEnvironment()) {

                log.debug(TAG, "Tracking LAB default");

                tracker = "UA-00000000-3";
            } else {

                log.debug(TAG, "Tracking RELEASE default");

                tracker = "UA-00000000-5";
            }

            return tracker;
        } finally {
            log.warn(TAG, "Tracker = " + tracker);
            log.info(TAG);
        }
    }

    /**
     * @return list of trackers
     */
    private List<String> getTrackerIds() {

        // Builds a fresh list on every call, so each send reads AppController's lab or release id
        // list again. If that list is empty, only the default tracker receives the hit.
        List<String> list = new ArrayList<>();

        AppController ac = AppController.getInstance();

        if (ac.isLabEnvironment()) {

            log.debug(TAG, "Tracking LAB APP");

            list.addAll(ac.getLabTrackerIds());
        } else {

            log.debug(TAG, "Tracking RELEASE APP");

            list.addAll(ac.getReleaseTrackerIds());
        }

        return list;
    }

    /**
     * Any failure here is logged and swallowed, so analytics or defaultTracker may stay null; the
     * send methods then catch the resulting exception and only log it.
     */
    private void initTrackers(Context context) {
        try {
            trackers = new HashMap<>();
            this.context = context;
            analytics = GoogleAnalytics.getInstance(context);
            defaultTracker = analytics.newTracker(getTrackerId());
            // Storing the default tracker under its id lets getTracker return this same Tracker
            // instead of creating a second one for that id.
            trackers.put(getTrackerId(), defaultTracker);
        } catch (Exception e) {
            log.error(TAG, "Error", e);
        }
    }

    /**
     * Creates and caches a tracker the first time an id is requested; every later request for the
     * same id returns that same Tracker.
     */
    public synchronized Tracker getTracker(String trackerId) {
        Tracker tracker;
        if (!trackers.containsKey(trackerId)) {
            tracker = analytics.newTracker(trackerId);
            trackers.put(trackerId, tracker);
        } else {
            tracker = trackers.get(trackerId);
        }
        return tracker;
    }

    public synchronized void sendView(TrackingTypes.ScreenName screenName) {
        log.info(TAG);
        try {
            if (BuildFlags.DEBUG) {

                log.debug(TAG, "Sending [" + screenName.getLabel() + "] view to trackers");

                // One ScreenViewBuilder map is reused for all trackers, and each tracker has the
                // screen name set on itself before it sends.
                Map<String, String> map = new HitBuilders.ScreenViewBuilder().build();
                defaultTracker.setScreenName(screenName.getLabel());
                defaultTracker.send(map);
                for (String trackerId : getTrackerIds()) {
                    Tracker tracker = getTracker(trackerId);
                    tracker.setScreenName(screenName.getLabel());
                    tracker.send(map);
                }
            }
        } catch (Exception e) {
            log.error(TAG, "Error", e);
        } finally {
            log.info(TAG);
        }
    }

    /**
     * Maps the arguments onto the event hit: the category label becomes the category, the event
     * label the action, actionType the label and millis the value.
     */
    public void sendEvent(TrackingTypes.Category category, TrackingTypes.Event event, String actionType, long millis) {
        log.info(TAG);
        try {
            if (BuildFlags.DEBUG) {

                log.debug(TAG, "Sending [" + category.getLabel() + ", " + event.getLabel() + ", " + actionType + ", " + millis + "] event to trackers");

                // Build and send an Event.
                Map<String, String> map = new HitBuilders.EventBuilder().setCategory(category.getLabel())
                        .setLabel(actionType)
                        .setValue(millis)
                        .setAction(event.getLabel())
                        .build();
                defaultTracker.send(map);
                for (String trackerId : getTrackerIds()) {
                    Tracker tracker = getTracker(trackerId);
                    tracker.send(map);
                }
            }
        } catch (Exception e) {
            log.error(TAG, "Error", e);
        } finally {
            log.info(TAG);
        }
    }

    public void sendException(String description, boolean isFatal) {
        log.info(TAG);
        try {
            if (BuildFlags.DEBUG) {

                log.debug(TAG, "Sending [" + description + ", isFatal: " + isFatal + "] Exception to trackers");

                // Build and send an Exception.
                Map<String, String> map = new HitBuilders.ExceptionBuilder()
                        .setDescription(description)
                        .setFatal(isFatal)
                        .build();
                defaultTracker.send(map);
                for (String trackerId : getTrackerIds()) {
                    Tracker tracker = getTracker(trackerId);
                    tracker.send(map);
                }
            }
        } catch (Exception e) {
            log.error(TAG, "Error", e);
        } finally {
            log.info(TAG);
        }
    }

    public void sendException(String description, Throwable throwable, boolean isFatal) {
        log.info(TAG);
        try {
            if (BuildFlags.DEBUG) {

                log.debug(TAG, "Sending [" + description + ", isFatal: " + isFatal + "] Exception to trackers");

                Map<String, String> map = new HitBuilders.ExceptionBuilder()
                        .setDescription(description)
                        .setFatal(isFatal)
                        .build();
                defaultTracker.send(map);
                for (String trackerId : getTrackerIds()) {
                    Tracker tracker = getTracker(trackerId);
                    tracker.send(map);
                }
            }
        } catch (Exception e) {
            log.error(TAG, "Error", e);
        } finally {
            log.info(TAG);
        }
    }

    /**
     * Stores a start value under the timer name and overwrites any earlier one. It is not gated by
     * BuildFlags.DEBUG, so timers are recorded in every build.
     */
    public void startTimer(String timerName, Long timerValue) {
        log.info(TAG);

        log.warn(TAG, "Adding tracker [" + timerName + "] with value " + timerValue);

        timers.put(timerName, timerValue);
        log.info(TAG);
    }

    public void startTimer(TrackingTypes.Timer timer, Long timerValue) {
        startTimer(timer.getLabel(), timerValue);
    }

    /**
     * Sends the difference between time and the stored start as a timing hit, with the app timers
     * category and the key as the variable; for example, a start of 1000 and a time of 4500 send
     * 3500. The stored start stays in the map, and a missing key only logs a warning.
     */
    private void sendTimer(String timerKey, Long time) {
        log.info(TAG);
        try {
            if (timers.get(timerKey) != null) {
                Long timer = timers.get(timerKey);
                time = time - timer;

                log.warn(TAG, "Sending timer [" + timerKey + "] with value " + time);

                Map<String, String> map;
                map = new HitBuilders.TimingBuilder()
                        .setCategory(TrackingTypes.Category.APP_TIMERS.getLabel())
                        .setValue(time)
                        .setVariable(timerKey)
                        .setLabel(null)
                        .build();
                defaultTracker.send(map);
                for (String trackerId : getTrackerIds()) {
                    Tracker tracker = getTracker(trackerId);
                    tracker.send(map);
                }
            } else {

                log.warn(TAG, "Timer [" + timerKey + "] not found, so not sending");

            }
        } catch (Exception e) {
            log.error(TAG, "Error", e);
        } finally {
            log.info(TAG);
        }
    }

    /**
     * Sends the timer's elapsed time, and for FUELING_TIME also derives the time the app was open
     * while fueling. Example: FUELING_TIME started at 1000 and stopped at 61000 gives 60000; with
     * 15000 stored under BACKGROUND_AUTH_COMPLETE_FUEL_COMPLETE, 45000 is added to
     * TOTAL_OPEN_APP_WHILE_FUELING and the accumulated total is then sent.
     */
    public void stopTimer(TrackingTypes.Timer timer, Long value) {
        log.info(TAG);
        try {
            if (BuildFlags.DEBUG) {

                sendTimer(timer.getLabel(), value);

                // Reads the start again after sendTimer, which does not remove it, so the same
                // start feeds both the timing hit and the fueling calculation.
                if (TrackingTypes.Timer.FUELING_TIME == timer && timers.get(timer.getLabel()) != null) {
                    Long fuelingTime = value - timers.get(TrackingTypes.Timer.FUELING_TIME.getLabel());

                    // Time spent in background while fueling is not counted as open-app time
                    if (timers.get(TrackingTypes.Timer.BACKGROUND_AUTH_COMPLETE_FUEL_COMPLETE.getLabel()) != null) {
                        addInterval(TrackingTypes.Timer.TOTAL_OPEN_APP_WHILE_FUELING, fuelingTime - timers.get(TrackingTypes.Timer.BACKGROUND_AUTH_COMPLETE_FUEL_COMPLETE.getLabel()));
                    } else {
                        addInterval(TrackingTypes.Timer.TOTAL_OPEN_APP_WHILE_FUELING, fuelingTime);
                    }

                    sendInterval(TrackingTypes.Timer.TOTAL_OPEN_APP_WHILE_FUELING);
                }

            }
        } catch (Exception e) {
            log.error(TAG, "Error", e);
        } finally {
            log.info(TAG);
        }
    }

    /**
     * The first value for a key is inserted and later ones are summed, so adding 2000 and then
     * 3000 leaves 5000. A key that already holds a start value from startTimer would be summed
     * with it, because both kinds of value share the same map.
     */
    private void addInterval(String intervalKey, Long value) {
        if (timers.get(intervalKey) == null) {

            log.warn(TAG, "Inserting interval [" + intervalKey + "] with value " + value);
            timers.put(intervalKey, value);

        } else {

            log.warn(TAG, "Adding interval [" + intervalKey + "] with value " + value);
            timers.put(intervalKey, timers.get(intervalKey) + value);
        }
    }

    public void addInterval(TrackingTypes.Timer timer, Long value) {
        addInterval(timer.getLabel(), value);
    }

    /**
     * Sends the accumulated total as it is, without subtracting a start, and leaves it in the map
     * so that later additions keep growing it.
     */
    private void sendInterval(String intervalKey) {
        log.info(TAG);
        try {
            if (BuildFlags.DEBUG) {
                if (timers.get(intervalKey) != null) {

                    Long time = timers.get(intervalKey);

                    log.warn(TAG, "Sending interval [" + intervalKey + "] with value " + time);

                    Map<String, String> map;
                    map = new HitBuilders.TimingBuilder()
                            .setCategory(TrackingTypes.Category.APP_TIMERS.getLabel())
                            .setValue(time)
                            .setVariable(intervalKey)
                            .setLabel(null)
                            .build();
                    defaultTracker.send(map);
                    for (String trackerId : getTrackerIds()) {
                        Tracker tracker = getTracker(trackerId);
                        tracker.send(map);
                    }

                    log.warn(TAG, "Sent interval [" + intervalKey + "] with value " + time);

                } else {

                    log.warn(TAG, "Not sending interval [" + intervalKey + "]");
                }
            }
        } catch (Exception e) {
            log.error(TAG, "Error", e);
        } finally {
            log.info(TAG);
        }
    }

    public void sendInterval(TrackingTypes.Timer timer) {
        sendInterval(timer.getLabel());
    }

    /**
     * Passes the activity to GoogleAnalytics.reportActivityStart. Unlike the send methods, it has
     * no try block, so an exception here reaches the caller.
     */
    public void reportActivity(Activity activity) {
        log.info(TAG);
        analytics.reportActivityStart(activity);
        log.info(TAG);
    }

}
