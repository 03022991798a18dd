/*
 * Holds the fields of the start-up reply as private fields that are only read through getters.
 * Nothing in the class assigns them except setSocialMedia. Scalars the reply leaves out keep Java
 * defaults: null for the strings and objects, false for actionAppStoreLinkEnabled and 0 for
 * defaultBrandId. Because setSocialMedia swaps the social media list after the reply arrives,
 * getSocialMedia may return a list other than the one received.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import com.solbetor.finder.entities.filters.FilterGroups;
import com.solbetor.finder.entities.messages.MessageCount;
import com.solbetor.finder.entities.slides.Slides;
import com.solbetor.finder.entities.styledviewdata.MobileAppConfigurations;
import com.solbetor.finder.entities.unsorted.Beacons;
import com.solbetor.finder.entities.unsorted.Brand;
import com.solbetor.finder.entities.unsorted.FeedbackDepartment;
import com.solbetor.finder.entities.unsorted.Mode;
import com.solbetor.finder.entities.unsorted.SocialMedia;
import com.solbetor.finder.entities.unsorted.WebViewDescription;

import java.util.List;

/**
 * The start-up reply: the device id, the action the app is asked to take with its message, the
 * configuration, and the lists the screens offer.
 */
public class InitPayload extends BasePayload {

    /**
     * The action and its message go together; both are plain strings and stay null when the reply
     * carries no action.
     */
    private String action;
    private String actionMessage;
    /**
     * False unless the reply sets it, since a boolean field defaults to false.
     */
    private boolean actionAppStoreLinkEnabled;
    private String appliedLanguageCode;
    private String deviceId;
    private String imageCacheKeyPrefix;
    private Beacons beacons;
    private MobileAppConfigurations mobileAppConfigurations;
    /**
     * Reads 0 when the reply leaves it out, so a real id of 0 cannot be told apart from a missing
     * one.
     */
    private int defaultBrandId;
    private Slides slides;
    private MessageCount messageCount;
    private FilterGroups filterGroups;
    /**
     * The lists below are returned as held, not copied, so changes made through a getter reach
     * this payload; each is null when absent.
     */
    private List<Brand> brands;
    private List<SocialMedia> socialMedia;
    private List<FeedbackDepartment> feedbackDepartments;
    private List<Mode> modes;
    private List<WebViewDescription> webViews;
    /**
     * These three strings form one group: a URL plus the page names for its success and its error
     * outcome.
     */
    private String grantSocialMediaUrl;
    private String grantSocialMediaSuccessPageName;
    private String grantSocialMediaErrorPageName;

    public String getAction() {
        return action;
    }

    public String getActionMessage() {
        return actionMessage;
    }

    public boolean isActionAppStoreLinkEnabled() {
        return actionAppStoreLinkEnabled;
    }

    public String getAppliedLanguageCode() {
        return appliedLanguageCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getImageCacheKeyPrefix() {
        return imageCacheKeyPrefix;
    }

    public Beacons getBeacons() {
        return beacons;
    }

    public MobileAppConfigurations getMobileAppConfigurations() {
        return mobileAppConfigurations;
    }

    public int getDefaultBrandId() {
        return defaultBrandId;
    }

    public Slides getSlides() {
        return slides;
    }

    public MessageCount getMessageCount() {
        return messageCount;
    }

    public FilterGroups getFilterGroups() {
        return filterGroups;
    }

    public List<Brand> getBrands() {
        return brands;
    }

    public List<SocialMedia> getSocialMedia() {
        return socialMedia;
    }

    /**
     * Replaces the list reference wholesale, so a later getSocialMedia returns exactly the list
     * passed here, including null.
     */
    public void setSocialMedia(List<SocialMedia> socialMedia) {
        this.socialMedia = socialMedia;
    }

    public List<FeedbackDepartment> getFeedbackDepartments() {
        return feedbackDepartments;
    }

    public List<Mode> getModes() {
        return modes;
    }

    public List<WebViewDescription> getWebViews() {
        return webViews;
    }

    public String getGrantSocialMediaUrl() {
        return grantSocialMediaUrl;
    }

    public String getGrantSocialMediaSuccessPageName() {
        return grantSocialMediaSuccessPageName;
    }

    public String getGrantSocialMediaErrorPageName() {
        return grantSocialMediaErrorPageName;
    }
}
