/*
 * Plain holder whose public fields other classes read and write directly, with no synchronization.
 * The device id is kept in its field after the first read from Preferences, while the registration
 * id and amenity filter are read from a new Preferences on every call. The message count is
 * private and is reached only through setMessageCount, publish and the label getter.
 */
package com.solbetor.finder.application;

import android.content.Context;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.entities.messages.MessageCount;
import com.solbetor.finder.entities.queries.responses.wrappers.InitResponse;
import com.solbetor.finder.entities.queries.responses.wrappers.RewardsResponse;
import com.solbetor.finder.entities.slides.Slides;
import com.solbetor.finder.models.map.events.MessageCountHolder;
import com.solbetor.finder.util.StringUtils;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * State of the running session, held by GBApplication: the last responses and the flags the
 * start-up flow and the screens hand to each other. Nothing here outlives the process.
 */
public class SessionState {
    public InitResponse initResponse;
    public RewardsResponse rewardsResponse;
    public Slides slides;
    public String deviceId;
    /**
     * Set when the user asked to leave the app; the next screens close.
     */
    public boolean exitRequested;
    public boolean exiting;
    /**
     * Set before a screen closes so that MainScreen starts again.
     */
    public boolean reloadRequested;
    public boolean retryPromptShown;
    public boolean initHandled;
    public boolean initFailed;
    /**
     * How long a cached init response stays usable; 0 or less keeps it for good.
     */
    public long cacheExpiryMillis;
    public boolean loyaltyLoggedIn;
    public boolean loyaltyEnabled;
    public boolean pickerOpened;
    public long lastInteractionTime;
    /**
     * Null until setMessageCount or publish runs.
     */
    private MessageCount messageCount;

    /**
     * The id the server gave this device at init, or the one saved from an earlier session.
     */
    public String getDeviceId(Context context) {
        // If Preferences has no id either, the field stays empty and the next call reads
        // Preferences again.
        if (StringUtils.isEmpty(deviceId)) {
            deviceId = new Preferences(context).getDeviceId();
        }
        return deviceId;
    }

    public String getRegistrationId(Context context) {
        return new Preferences(context).getRegistrationId();
    }

    /**
     * The amenity ids the user filters stations by.
     */
    public List<Integer> getAmenityFilter(Context context) {
        return new Preferences(context).getAmenityFilter();
    }

    public void setMessageCount(MessageCount messageCount) {
        this.messageCount = messageCount;
    }

    /**
     * Stores the count and tells every registered screen about it.
     */
    public void publish(MessageCount messageCount, Context context) {
        // The count is stored before posting, so a subscriber that reads getMessageCountLabel
        // while handling the event sees the new value.
        setMessageCount(messageCount);
        EventBus.getDefault().post(new MessageCountHolder(messageCount, context));
    }

    /**
     * The number of unopened messages, or "" when there are none.
     */
    public String getMessageCountLabel() {
        // For example, 3 unopened gives "3", while 0, a negative count or no count yet all give
        // "".
        if (messageCount == null || messageCount.getUnopened() <= 0) {
            return "";
        }
        return String.valueOf(messageCount.getUnopened());
    }
}
