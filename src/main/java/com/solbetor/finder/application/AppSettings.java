/*
 * Turns server-sent configuration into typed getters over the application's PreferenceStore, plus
 * some static drawables and version helpers. Every getter goes through getValue, which looks the
 * key up under defaultBrandId and falls back to brand -1. The private getString, getInt,
 * getDouble, getBoolean and getList helpers then convert the raw object. setDefaultBrandId should
 * run before reads and before applyTo, because it decides which brand's values come first. A few
 * values come from other places: a string resource for the server URL, built-in texts before any
 * configuration is saved, and Preferences for the init time and the saved version.
 */
package com.solbetor.finder.application;

import com.MickeyMart.finder.R;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.config.model.AppVersionInfo;
import com.solbetor.finder.entities.styledviewdata.ExternalCheckinObject;
import com.solbetor.finder.entities.styledviewdata.ExternalRewardsObject;
import com.solbetor.finder.entities.styledviewdata.ExternalShareObject;
import com.solbetor.finder.entities.styledviewdata.Point;
import com.solbetor.finder.entities.translations.TranslationDictionary;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.SystemUtils;
import com.solbetor.finder.util.storage.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's configuration. Every value is read from the cached server configurations in the
 * PreferenceStore, under the getter's name without its get or is prefix (getWarningMessage reads
 * "WarningMessage"), first for the default brand and then for brand -1. A value the server has not
 * sent gives null, 0 or false. The grouped values (analytics, loyalty, translations) are read under
 * the names given at their getters.
 */
public class AppSettings {
    // Icon sets indexed by social network id: signed in, signed out, unavailable.
    public static int[] networkOnIcons = {R.drawable.signin_social_media_placeholder, R.drawable.signin_social_media_placeholder,
            R.drawable.signin_social_media_placeholder, R.drawable.signin_social_media_placeholder};
    public static int[] networkOffIcons = {R.drawable.social_network_back, R.drawable.social_network_back,
            R.drawable.social_network_back, R.drawable.social_network_back};
    public static int[] networkDisabledIcons = {R.drawable.social_network_back, R.drawable.social_network_back,
            R.drawable.social_network_back, R.drawable.social_network_back};
    public static int[] socialMediaIcons = {R.drawable.signin_social_media_placeholder, R.drawable.signin_social_media_placeholder,
            R.drawable.signin_social_media_placeholder, R.drawable.signin_social_media_placeholder};
    /**
     * Networks the games login can hand over to, indexed by social network id.
     */
    public static int[] supportedSocialMedia = {0, 1, 2, 3};
    public static int[] addIcons = {R.drawable.routing_settings};
    public static int[] deleteIcons = {R.drawable.routing_settings};
    public static int statsArrow = R.drawable.stats_container_reference;
    public static int statsChildBackground = R.drawable.stats_container_reference;
    public static int[] statsSeparator = {R.drawable.stats_container_reference};
    public static String buttonTextStyle = "NcrButtonText";

    /**
     * False when the configuration could not be read; MainScreen then shows getErrorDetail.
     */
    public boolean valid = true;
    /**
     * Empty until applyTo runs, and never null after it.
     */
    public String stationsLabel = "";
    /**
     * -1 stands for the shared brand. While it stays -1, getValue reads only brand -1 and makes no
     * second lookup.
     */
    private int defaultBrandId = -1;

    public static int getAppVersion() {
        // The installed version code, read through SystemUtils, so it changes only with a new
        // install and never with the server configuration.
        return SystemUtils.getVersionCode(GBApplication.getInstance());
    }

    /**
     * Drops the configuration cached by another app version and records this version, so the
     * reset runs once per update.
     */
    public static void resetForNewVersion() {
        GBApplication app = GBApplication.getInstance();
        // The store is reset before the version is written, so the saved version only shows this
        // version once the reset has run.
        app.getPreferences().reset();
        new Preferences(app).setSavedAppVersion(getAppVersion());
    }

    /**
     * The cached slide styles of the brand, or null.
     */
    public static String getCachedValue(PreferenceStore store, int brandId) {
        // Reads only the given brand, with no fallback to brand -1, unlike getValue.
        Object value = store.getValue("SlideStyles", brandId);
        return value != null ? value.toString() : null;
    }

    public void setDefaultBrandId(int brandId) {
        defaultBrandId = brandId;
    }

    public int getBrandId() {
        return defaultBrandId;
    }

    public void setValue(String key, int value) {
        PreferenceStore store = GBApplication.getInstance().getPreferences();
        // Writes always go to brand -1, the fallback, so a value the default brand has of its own
        // still wins in getValue. Whether to insert or update depends on whether the key already
        // has a value under -1.
        if (store.getValue(key, -1) == null) {
            store.insertValue(key, -1, value);
        } else {
            store.updateValue(key, -1, value);
        }
        // Commits after every single write, so each setValue call stands on its own.
        store.commitValues();
    }

    /**
     * Takes in a newly cached configuration: reads stationsLabel and styles the screen for the
     * configured brand.
     */
    public void applyTo(StandardActivity activity) {
        // A missing label becomes the empty string, so callers can use stationsLabel without a
        // null check.
        String label = getString("StationsLabel");
        stationsLabel = label != null ? label : "";
        // Passes the brand set by setDefaultBrandId, or -1 if none was set.
        activity.onBrandChanged(defaultBrandId);
    }

    /**
     * The server base URL without a trailing slash: the "finder_server_url" string resource when
     * the app has one, else the configured value.
     */
    public String getServerUrl() {
        GBApplication app = GBApplication.getInstance();
        // getIdentifier returns 0 when the package defines no such string, and then the configured
        // value is used. A defined resource always overrides the server setting.
        int resId = app.getResources().getIdentifier("finder_server_url", "string", app.getPackageName());
        return resId != 0 ? app.getString(resId) : getString("ServerUrl");
    }

    /**
     * Set when init succeeds, in Preferences.
     */
    public long getLastInitTime() {
        Long time = new Preferences(GBApplication.getInstance()).getInitTimestamp();
        // 0 when init has never succeeded.
        return time != null ? time : 0L;
    }

    public long getRatePromptIntervalMillis() {
        // The value is an int widened to long, so the longest interval it can hold is
        // Integer.MAX_VALUE ms, about 24.8 days. A missing or unparseable value gives 0.
        return getInt("RatePromptIntervalMillis", 0);
    }

    public Integer getMemberId() {
        // Null when unset. A stored value of another type makes the cast throw ClassCastException.
        return (Integer) getValue("MemberId");
    }

    public Double getPrimarySampleRate() {
        // 0.0 rather than null when the value is unset or not a number; see getDouble.
        return getDouble("PrimarySampleRate");
    }

    public Double getSecondarySampleRate() {
        return getDouble("SecondarySampleRate");
    }

    public AppVersionInfo getAppVersionInfo() {
        // Combines the installed version code with the two configured numbers, each 0 when unset.
        return new AppVersionInfo(getAppVersion(), getInt("ConfigurationNumber", 0), getInt("ReleaseNumber", 0));
    }

    public List<Integer> getMoreItemIds() {
        // Empty, never null, when the key is missing or does not hold a list.
        return getList("MoreItemIds");
    }

    public List<Integer> getAvailableGameTypes() {
        return getList("AvailableGameTypes");
    }

    public List<String> getRequiredProfileFields() {
        // The element type is not checked here, because getList casts the stored list unchecked. A
        // list holding other types only fails when an element is used as a String.
        return getList("RequiredProfileFields");
    }

    public List<String> getOptionalProfileFields() {
        return getList("OptionalProfileFields");
    }

    public ExternalCheckinObject getExternalCheckin() {
        // This cast and the ones below give null for a missing key and throw ClassCastException if
        // the stored object has another type.
        return (ExternalCheckinObject) getValue("ExternalCheckin");
    }

    public ExternalShareObject getShareObject() {
        return (ExternalShareObject) getValue("ShareObject");
    }

    public ExternalRewardsObject getRewardsObject() {
        return (ExternalRewardsObject) getValue("RewardsObject");
    }

    public Point getBarcodeOffset() {
        return (Point) getValue("BarcodeOffset");
    }

    public Point getBarcodeSize() {
        return (Point) getValue("BarcodeSize");
    }

    public Point getMemberInfoOffset() {
        return (Point) getValue("MemberInfoOffset");
    }

    /**
     * From "TranslationsDictionary".
     */
    public TranslationDictionary getLanguages() {
        return (TranslationDictionary) getValue("TranslationsDictionary");
    }

    /**
     * From "GoogleAnalyticsProfileId".
     */
    public AnalyticsInfo getAnalyticsInfo() {
        // The id is null when unset; AnalyticsInfo keeps it as it is.
        return new AnalyticsInfo(getString("GoogleAnalyticsProfileId"));
    }

    /**
     * Null when the app has no loyalty programme; the discount flag is "LoyaltyHasDiscount".
     */
    public LoyaltyAccount getLoyaltyAccount() {
        // The discount flag is read only when loyalty is enabled, so callers must handle null.
        return isLoyaltyEnabled() ? new LoyaltyAccount(getBoolean("LoyaltyHasDiscount")) : null;
    }

    /**
     * From "CardNumberInputType" and "PasswordInputType"; by default a number and a numeric
     * password.
     */
    public LoyaltyInputSettings getLoyaltyInputSettings() {
        // The defaults apply only when a key is missing or not an integer; a configured value is
        // passed through unchecked.
        return new LoyaltyInputSettings(getInt("CardNumberInputType", 2), getInt("PasswordInputType", 18));
    }

    public String getAboutUrl() {
        return getString("AboutUrl");
    }

    /**
     * The page a campaign guid is appended to.
     */
    public String getCampaignUrl() {
        return getString("CampaignUrl");
    }

    public String getAllFuelTypesLabel() {
        return getString("AllFuelTypesLabel");
    }

    public String getAllBrandsLabel() {
        return getString("AllBrandsLabel");
    }

    public int getLayoutPreference() {
        return getInt("LayoutPreference", 0);
    }

    public String getAttributionUrl() {
        return getString("AttributionUrl");
    }

    public String getBackTitle() {
        return getString("BackTitle");
    }

    public String getBrandName() {
        return getString("BrandName");
    }

    public String getCacheSuffix() {
        return getString("CacheSuffix");
    }

    public String getChoosePhotoLabel() {
        return getString("ChoosePhotoLabel");
    }

    public String getCommentRequiredMessage() {
        return getString("CommentRequiredMessage");
    }

    public String getContactRequiredMessage() {
        return getString("ContactRequiredMessage");
    }

    public String getCurrentLocation() {
        return getString("CurrentLocation");
    }

    public String getDeepLinkUrl() {
        return getString("DeepLinkUrl");
    }

    public String getDefaultDepartmentErrorMessage() {
        return getString("DefaultDepartmentErrorMessage");
    }

    public String getDefaultDepartmentLabel() {
        return getString("DefaultDepartmentLabel");
    }

    public String getDefaultNegativeText() {
        // The built-in text is used only before any configuration has been saved; see the
        // two-argument getString.
        return getString("DefaultNegativeText", R.string.default_negative_text);
    }

    public String getDefaultPositiveText() {
        return getString("DefaultPositiveText", R.string.default_positive_text);
    }

    public String getDefaultSpinnerText() {
        return getString("DefaultSpinnerText");
    }

    public String getDefaultTitle() {
        return getString("DefaultTitle");
    }

    public String getEastLabel() {
        return getString("EastLabel");
    }

    public String getEmailInvalidMessage() {
        return getString("EmailInvalidMessage");
    }

    public String getEndLocation() {
        return getString("EndLocation");
    }

    public String getErrorDetail() {
        return getString("ErrorDetail");
    }

    public String getErrorMessage() {
        return getString("ErrorMessage");
    }

    public String getFallbackTitle() {
        return getString("FallbackTitle");
    }

    public String getFeedbackMessage() {
        return getString("FeedbackMessage");
    }

    public String getFeedbackTitle() {
        return getString("FeedbackTitle");
    }

    public String getGenericErrorMessage() {
        return getString("GenericErrorMessage");
    }

    public String getImageBaseUrl() {
        return getString("ImageBaseUrl");
    }

    public String getInitErrorMessage() {
        return getString("InitErrorMessage", R.string.init_error_message);
    }

    public String getLoyaltyTarget() {
        return getString("LoyaltyTarget");
    }

    public String getManualInputPositive() {
        return getString("ManualInputPositive");
    }

    public String getManualInputTitle() {
        return getString("ManualInputTitle");
    }

    public String getMessagesLabel() {
        return getString("MessagesLabel");
    }

    public String getMultipleNetworksMessage() {
        return getString("MultipleNetworksMessage");
    }

    public String getNcrAppId() {
        return getString("NcrAppId");
    }

    public String getNcrCompany() {
        return getString("NcrCompany");
    }

    public String getNegativeText() {
        return getString("NegativeText");
    }

    public String getNoLoginDialogMessage() {
        return getString("NoLoginDialogMessage");
    }

    public String getNoLoginDialogTitle() {
        return getString("NoLoginDialogTitle");
    }

    public String getNoText() {
        return getString("NoText");
    }

    public String getNorthLabel() {
        return getString("NorthLabel");
    }

    public String getNotificationPromptMessage() {
        return getString("NotificationPromptMessage");
    }

    public String getOkLabel() {
        return getString("OkLabel");
    }

    public String getPhoneInvalidMessage() {
        return getString("PhoneInvalidMessage");
    }

    public String getPhoneNumber() {
        return getString("PhoneNumber");
    }

    public String getPositiveText() {
        return getString("PositiveText");
    }

    public String getRateMessage() {
        return getString("RateMessage");
    }

    public String getRateTitle() {
        return getString("RateTitle");
    }

    public String getRemovePhotoLabel() {
        return getString("RemovePhotoLabel");
    }

    public String getRetryButtonText() {
        return getString("RetryButtonText", R.string.retry_button_text);
    }

    public String getScanButton() {
        return getString("ScanButton");
    }

    public String getScanMessage() {
        return getString("ScanMessage");
    }

    public String getScanTitle() {
        return getString("ScanTitle");
    }

    public String getSecondaryMessage() {
        return getString("SecondaryMessage");
    }

    public String getSecondaryProfileId() {
        return getString("SecondaryProfileId");
    }

    public String getSecondaryTitle() {
        return getString("SecondaryTitle");
    }

    public String getSelectionTitleFormat() {
        return getString("SelectionTitleFormat");
    }

    public String getSessionId() {
        return getString("SessionId");
    }

    public String getShareChooserTitle() {
        return getString("ShareChooserTitle");
    }

    public String getSingleNetworkMessage() {
        return getString("SingleNetworkMessage");
    }

    public String getSocialLoginFailedMessage() {
        return getString("SocialLoginFailedMessage");
    }

    public String getSocialMediaErrorPrefix() {
        return getString("SocialMediaErrorPrefix");
    }

    public String getSouthLabel() {
        return getString("SouthLabel");
    }

    public String getStartLocation() {
        return getString("StartLocation");
    }

    /**
     * "0", which turns tracking off, until the server has sent an id.
     */
    public String getTrackerAdvertiserId() {
        String id = getString("TrackerAdvertiserId");
        return id != null ? id : "0";
    }

    /**
     * "0", which turns tracking off, until the server has sent a key.
     */
    public String getTrackerConversionKey() {
        String key = getString("TrackerConversionKey");
        return key != null ? key : "0";
    }

    public String getTryAgainText() {
        return getString("TryAgainText", R.string.try_again_text);
    }

    public String getUnavailableMessage() {
        return getString("UnavailableMessage");
    }

    public String getWarningMessage() {
        return getString("WarningMessage");
    }

    public String getWestLabel() {
        return getString("WestLabel");
    }

    public String getYesText() {
        return getString("YesText");
    }

    public int getDefaultCountry() {
        return getInt("DefaultCountry", 0);
    }

    public int getDefaultDistanceUnit() {
        return getInt("DefaultDistanceUnit", 0);
    }

    public int getDefaultHashType() {
        return getInt("DefaultHashType", 0);
    }

    public int getDialogStyle() {
        return getInt("DialogStyle", 0);
    }

    public int getExistingUserVersionThreshold() {
        return getInt("ExistingUserVersionThreshold", 0);
    }

    public int getGamesLoginType() {
        return getInt("GamesLoginType", 0);
    }

    public int getLoginType() {
        return getInt("LoginType", 0);
    }

    public int getGasNetworkId() {
        return getInt("GasNetworkId", 0);
    }

    public int getGridStyle() {
        return getInt("GridStyle", 0);
    }

    public int getHomeLayoutType() {
        return getInt("HomeLayoutType", 0);
    }

    public int getLocationRefreshDistance() {
        return getInt("LocationRefreshDistance", 0);
    }

    public int getLocationRefreshPeriod() {
        return getInt("LocationRefreshPeriod", 0);
    }

    public int getCacheRefreshPeriod() {
        return getInt("CacheRefreshPeriod", 0);
    }

    public int getMemberInfoAlignment() {
        return getInt("MemberInfoAlignment", 0);
    }

    public int getMessageDuration() {
        return getInt("MessageDuration", 0);
    }

    public int getMinSocialNetworks() {
        return getInt("MinSocialNetworks", 0);
    }

    public int getProgressBarColor() {
        return getInt("ProgressBarColor", 0);
    }

    public int getRatePromptMaxCount() {
        return getInt("RatePromptMaxCount", 0);
    }

    public boolean isBackgroundImageEnabled() {
        return getBoolean("BackgroundImageEnabled");
    }

    public boolean isBirthdateRequired() {
        return getBoolean("BirthdateRequired");
    }

    public boolean isCheckInImageAlwaysAllowed() {
        return getBoolean("CheckInImageAlwaysAllowed");
    }

    public boolean isCheckInImageEnabled() {
        return getBoolean("CheckInImageEnabled");
    }

    public boolean isCustomBackgroundEnabled() {
        return getBoolean("CustomBackgroundEnabled");
    }

    public boolean isHomeUpEnabled() {
        return getBoolean("HomeUpEnabled");
    }

    public boolean isLightTheme() {
        return getBoolean("LightTheme");
    }

    public boolean isLoyaltyBarcodeEnabled() {
        return getBoolean("LoyaltyBarcodeEnabled");
    }

    public boolean isLoyaltyEnabled() {
        return getBoolean("LoyaltyEnabled");
    }

    public boolean isPrimaryAnalyticsEnabled() {
        return getBoolean("PrimaryAnalyticsEnabled");
    }

    public boolean isRefreshRowEnabled() {
        return getBoolean("RefreshRowEnabled");
    }

    public boolean isReplyDefaultChecked() {
        return getBoolean("ReplyDefaultChecked");
    }

    public boolean isSearchEnabled() {
        return getBoolean("SearchEnabled");
    }

    public boolean isSecondaryAnalyticsEnabled() {
        return getBoolean("SecondaryAnalyticsEnabled");
    }

    private Object getValue(String key) {
        PreferenceStore store = GBApplication.getInstance().getPreferences();
        Object value = store.getValue(key, defaultBrandId);
        // With defaultBrandId 5 and "WarningMessage" stored only under -1, the first lookup gives
        // null and the second returns the shared text. When brand 5 has its own value, -1 is never
        // read.
        if (value == null && defaultBrandId != -1) {
            value = store.getValue(key, -1);
        }
        return value;
    }

    private String getString(String key) {
        Object value = getValue(key);
        // Values that are not strings come back through toString, so an Integer 7 gives "7".
        return value != null ? value.toString() : null;
    }

    /**
     * The configured text, or the app's own text while no configuration has been saved: a first
     * start with the server down.
     */
    private String getString(String key, int defaultText) {
        String value = getString(key);
        // Both conditions are needed. Once a "Settings" version exists, a missing key returns null
        // even here, so the built-in text never replaces a saved configuration.
        return value == null && GBApplication.getInstance().getPreferences().getVersion("Settings") == null
                ? GBApplication.getInstance().getString(defaultText) : value;
    }

    private int getInt(String key, int fallback) {
        Object value = getValue(key);
        // intValue truncates numbers, so 2.9 gives 2. Strings are parsed, so "12" gives 12 and
        // "12a" gives the fallback. Null or any other type also gives the fallback.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    private Double getDouble(String key) {
        Object value = getValue(key);
        // Returns 0.0, not null, for a missing or non-numeric value, so the Double getters never
        // return null.
        return value instanceof Number ? ((Number) value).doubleValue() : 0D;
    }

    private boolean getBoolean(String key) {
        Object value = getValue(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A string counts as true only when it equals "true" ignoring case. Anything else, or
        // null, is false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> getList(String key) {
        Object value = getValue(key);
        // A copy, so a caller that changes its list leaves the configuration's as it was.
        if (value instanceof List) {
            return new ArrayList<T>((List<T>) value);
        }
        return new ArrayList<T>();
    }

    /**
     * Holds the profile id, which is null when the server has sent none.
     */
    public static class AnalyticsInfo {
        private final String googleAnalyticsProfileId;

        AnalyticsInfo(String googleAnalyticsProfileId) {
            this.googleAnalyticsProfileId = googleAnalyticsProfileId;
        }

        public String getGoogleAnalyticsProfileId() {
            return googleAnalyticsProfileId;
        }
    }

    /**
     * Exists only when loyalty is enabled, because getLoyaltyAccount returns null otherwise.
     */
    public static class LoyaltyAccount {
        private final boolean hasDiscount;

        LoyaltyAccount(boolean hasDiscount) {
            this.hasDiscount = hasDiscount;
        }

        public boolean isHasDiscount() {
            return hasDiscount;
        }
    }

    /**
     * InputType values of the loyalty card fields.
     */
    public static class LoyaltyInputSettings {
        private final int cardNumberInputType;
        private final int passwordInputType;

        LoyaltyInputSettings(int cardNumberInputType, int passwordInputType) {
            this.cardNumberInputType = cardNumberInputType;
            this.passwordInputType = passwordInputType;
        }

        public int getCardNumberInputType() {
            return cardNumberInputType;
        }

        public int getPasswordInputType() {
            return passwordInputType;
        }
    }
}
