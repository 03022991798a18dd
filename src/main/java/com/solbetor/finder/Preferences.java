/*
 * Reads and writes app state in one private SharedPreferences file, with one key per value and
 * fixed defaults meaning "not set": an empty string, -1, 0, false, or null where a getter says so.
 * Every setter opens its own editor and calls apply. The new value is therefore seen by later
 * getters at once, while the disk write finishes in the background. Lists are joined into one
 * string on write and split again on read. Favourites and some per-item values are instead spread
 * over keys made by appending an index or a name to a fixed prefix.
 */
package com.solbetor.finder;

import android.content.Context;
import android.content.SharedPreferences;

import com.solbetor.finder.util.CollectionUtils;
import com.solbetor.finder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's settings and the small state kept between launches, in the app's shared
 * preferences. Screens reach it as getAppPreferences(). Lists are stored as comma separated
 * text.
 */
public class Preferences {
    /**
     * Context.getSharedPreferences returns one shared instance per file name within a process.
     * Every Preferences object, including the ones AppSettings creates on demand, therefore sees
     * the others' writes at once.
     */
    private static final String FILE_NAME = "finder_preferences";

    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    // Start-up

    /**
     * The date of birth in epoch milliseconds, or missingValue when none was entered.
     */
    public long getDateOfBirth(long missingValue) {
        return prefs.getLong("DateOfBirth", missingValue);
    }

    public void setDateOfBirth(long dateOfBirth) {
        prefs.edit().putLong("DateOfBirth", dateOfBirth).apply();
    }

    public void recordLaunch() {
        // A missing count reads as 0, so the first launch stores 1.
        prefs.edit().putInt("LaunchCount", prefs.getInt("LaunchCount", 0) + 1).apply();
    }

    public void recordSessionStart() {
        // Stores the wall-clock time in epoch milliseconds, replacing the previous session's
        // start.
        prefs.edit().putLong("SessionStart", System.currentTimeMillis()).apply();
    }

    public String getLastIdentity() {
        // An empty string, not null, when nothing was stored.
        return prefs.getString("LastIdentity", "");
    }

    public void setLastIdentity(String identity) {
        prefs.edit().putString("LastIdentity", identity).apply();
    }

    public int getSavedAppVersion() {
        // -1 when no version has been saved; AppSettings.resetForNewVersion writes this value.
        return prefs.getInt("AppVersion", -1);
    }

    public void setSavedAppVersion(int version) {
        prefs.edit().putInt("AppVersion", version).apply();
    }

    public String getRawInitResponse() {
        // Null, not empty, when no response was cached, so callers can tell "never cached" apart
        // from an empty body.
        return prefs.getString("RawInitResponse", null);
    }

    public void setRawInitResponse(String response) {
        prefs.edit().putString("RawInitResponse", response).apply();
    }

    /**
     * The time of the last successful init, or null.
     */
    public Long getInitTimestamp() {
        // contains is checked first because getLong needs a default. Without the check, a missing
        // key would read as 0 and look like an init at the epoch.
        return prefs.contains("InitTimestamp") ? prefs.getLong("InitTimestamp", 0L) : null;
    }

    /**
     * The timestamp is unboxed for putLong, so it must not be null.
     */
    public void setInitTimestamp(Long timestamp) {
        prefs.edit().putLong("InitTimestamp", timestamp).apply();
    }

    /**
     * How long a cached init response may be replayed; below 1 it never is.
     */
    public long getInitCachePeriod() {
        // A missing value reads as 0, so replay stays off until a period has been stored.
        return prefs.getLong("InitCachePeriod", 0L);
    }

    public String getLanguageCode() {
        // The empty default is what isDefaultLanguage tests for.
        return prefs.getString("LanguageCode", "");
    }

    public void setLanguageCode(String languageCode) {
        prefs.edit().putString("LanguageCode", languageCode).apply();
    }

    /**
     * True until a language has been chosen.
     */
    public boolean isDefaultLanguage() {
        return StringUtils.isEmpty(getLanguageCode());
    }

    public int getTranslationVersion() {
        return prefs.getInt("TranslationVersion", 0);
    }

    public void setTranslationVersion(int version) {
        prefs.edit().putInt("TranslationVersion", version).apply();
    }

    public void setStartMessages(boolean startMessages) {
        prefs.edit().putBoolean("StartMessages", startMessages).apply();
    }

    public String getDeviceId() {
        return prefs.getString("DeviceId", "");
    }

    public void setDeviceId(String deviceId) {
        prefs.edit().putString("DeviceId", deviceId).apply();
    }

    public void setImageCacheKeyPrefix(String prefix) {
        prefs.edit().putString("ImageCacheKeyPrefix", prefix).apply();
    }

    public void setBeaconUuids(List<String> uuids) {
        // Stored as one comma-joined string, which getBeaconUuids splits on commas again.
        prefs.edit().putString("BeaconUuids", CollectionUtils.join(uuids, ",")).apply();
    }

    public void setBeaconMajors(List<Integer> majors) {
        prefs.edit().putString("BeaconMajors", CollectionUtils.join(majors, ",")).apply();
    }

    /**
     * The proximity UUIDs of the init's beacon filters; empty before the first init.
     */
    public List<String> getBeaconUuids() {
        List<String> uuids = new ArrayList<String>();
        // Splitting the empty default yields one empty string, and a doubled comma yields an empty
        // part. The isEmpty test drops both, so "" gives [] and "a,,b" gives [a, b].
        for (String uuid : prefs.getString("BeaconUuids", "").split(",")) {
            if (!uuid.isEmpty()) {
                uuids.add(uuid);
            }
        }
        return uuids;
    }

    public List<Integer> getBeaconMajors() {
        List<Integer> majors = new ArrayList<Integer>();
        for (String major : prefs.getString("BeaconMajors", "").split(",")) {
            if (!major.isEmpty()) {
                // A part that is not a decimal integer makes Integer.valueOf throw
                // NumberFormatException, and the exception reaches the caller.
                majors.add(Integer.valueOf(major));
            }
        }
        return majors;
    }

    public void setSessionEnabled(boolean enabled) {
        prefs.edit().putBoolean("SessionEnabled", enabled).apply();
    }

    public boolean isLocationEnabled() {
        // Defaults to true, so location stays on until it is turned off here.
        return prefs.getBoolean("LocationEnabled", true);
    }

    public void setLocationEnabled(boolean enabled) {
        prefs.edit().putBoolean("LocationEnabled", enabled).apply();
    }

    /**
     * The search radius; -1 means the server's default.
     */
    public float getLocationRadius() {
        return prefs.getFloat("LocationRadius", -1.0F);
    }

    public void setLocationRadius(float radius) {
        prefs.edit().putFloat("LocationRadius", radius).apply();
    }

    public String getSelectedMode() {
        return prefs.getString("SelectedMode", "");
    }

    public boolean isNotificationsAccepted() {
        return prefs.getBoolean("NotificationsAccepted", false);
    }

    public void setNotificationsAccepted(boolean accepted) {
        prefs.edit().putBoolean("NotificationsAccepted", accepted).apply();
    }

    public boolean isNotificationPromptAnswered() {
        return prefs.getBoolean("NotificationPromptAnswered", false);
    }

    public void setNotificationPromptAnswered(boolean answered) {
        prefs.edit().putBoolean("NotificationPromptAnswered", answered).apply();
    }

    /**
     * Ids waiting to be refreshed by the query with the given code.
     */
    public void queueRefresh(List<Integer> ids, int queryCode) {
        // Each query code has its own key: code 3, for example, writes "PendingIds3", so the
        // queues of different queries never overwrite each other. A second call with the same code
        // replaces that queue instead of appending to it.
        prefs.edit().putString("PendingIds" + queryCode, CollectionUtils.join(ids, ",")).apply();
    }

    /**
     * The delay before the next screen opens, in milliseconds.
     */
    public void setDelay(long delay) {
        prefs.edit().putLong("Delay", delay).apply();
    }

    public String getCachedSlides() {
        // Null when nothing is cached.
        return prefs.getString("CachedSlides", null);
    }

    public String getSlideStyleCacheVersions() {
        return prefs.getString("SlideStyleCacheVersions", "");
    }

    // Push registration

    public String getRegistrationId() {
        return prefs.getString("RegistrationId", "");
    }

    public void setRegistrationId(String registrationId) {
        prefs.edit().putString("RegistrationId", registrationId).apply();
    }

    /**
     * The app version the registration id was issued for.
     */
    public int getRegistrationVersion() {
        // Integer.MIN_VALUE when no registration has been stored.
        return prefs.getInt("RegistrationVersion", Integer.MIN_VALUE);
    }

    public void setRegistrationVersion(int version) {
        prefs.edit().putInt("RegistrationVersion", version).apply();
    }

    // Favourites

    public int getFavoriteCount() {
        // 0 when nothing is stored, which makes getFavoriteIds return an empty list.
        return prefs.getInt("FavoriteCount", 0);
    }

    public void setFavoriteCount(int count) {
        prefs.edit().putInt("FavoriteCount", count).apply();
    }

    public int getFavoriteStationId(int index) {
        // -1 when no id was stored for the index, for example an index at or beyond the stored
        // count.
        return prefs.getInt("FavoriteStationId" + index, -1);
    }

    public void setFavoriteStationId(int index, int stationId) {
        prefs.edit().putInt("FavoriteStationId" + index, stationId).apply();
    }

    public String getFavoriteName(int index) {
        return prefs.getString("FavoriteName" + index, "");
    }

    public void setFavoriteName(int index, String name) {
        // The index is appended to the key, so index 2 writes "FavoriteName2".
        prefs.edit().putString("FavoriteName" + index, name).apply();
    }

    /**
     * The station ids of the favourites, in the order they were stored.
     */
    public List<Integer> getFavoriteIds() {
        List<Integer> ids = new ArrayList<Integer>();
        // The count is read again on every pass, and ids are fetched for indexes 0 to count-1. A
        // count larger than the number of stored ids therefore adds -1 entries.
        for (int i = 0; i < getFavoriteCount(); i++) {
            ids.add(getFavoriteStationId(i));
        }
        return ids;
    }

    // Rating

    public long getLastRatePromptTime() {
        // 0 means no prompt has been recorded yet.
        return prefs.getLong("LastRatePromptTime", 0L);
    }

    public void setLastRatePromptTime(long time) {
        prefs.edit().putLong("LastRatePromptTime", time).apply();
    }

    public int getRatePromptCount() {
        return prefs.getInt("RatePromptCount", 0);
    }

    public void setRatePromptCount(int count) {
        prefs.edit().putInt("RatePromptCount", count).apply();
    }

    // Permissions

    public boolean isPermissionRequested() {
        return prefs.getBoolean("PermissionRequested", false);
    }

    public void setPermissionRequested(boolean requested) {
        prefs.edit().putBoolean("PermissionRequested", requested).apply();
    }

    public boolean isLocationPending() {
        return prefs.getBoolean("LocationPending", false);
    }

    public void setLocationPending(boolean pending) {
        prefs.edit().putBoolean("LocationPending", pending).apply();
    }

    public boolean isCameraPermissionRequested() {
        return prefs.getBoolean("CameraPermissionRequested", false);
    }

    public void setCameraPermissionRequested(boolean requested) {
        prefs.edit().putBoolean("CameraPermissionRequested", requested).apply();
    }

    public boolean hasSeenScanRationale() {
        return prefs.getBoolean("ScanRationaleSeen", false);
    }

    public void setScanRationaleSeen(boolean seen) {
        prefs.edit().putBoolean("ScanRationaleSeen", seen).apply();
    }

    // Account and loyalty

    public String getUsername() {
        return prefs.getString("Username", "");
    }

    public String getPassword() {
        return prefs.getString("Password", "");
    }

    public void setPassword(String password) {
        prefs.edit().putString("Password", password).apply();
    }

    public void setHashedPassword(String password) {
        prefs.edit().putString("HashedPassword", password).apply();
    }

    public void setHashType(int hashType) {
        prefs.edit().putInt("HashType", hashType).apply();
    }

    public String getPassword2() {
        return prefs.getString("Password2", "");
    }

    public String getLoginPassword2() {
        return prefs.getString("LoginPassword2", "");
    }

    public int getLoginType() {
        return prefs.getInt("LoginType", 0);
    }

    public String getAccountNumber() {
        return prefs.getString("AccountNumber", "");
    }

    public void setAccountNumber(String accountNumber) {
        prefs.edit().putString("AccountNumber", accountNumber).apply();
    }

    public String getLoyaltyCardNumber() {
        return prefs.getString("LoyaltyCardNumber", "");
    }

    public void setLoyaltyCardNumber(String loyaltyCardNumber) {
        prefs.edit().putString("LoyaltyCardNumber", loyaltyCardNumber).apply();
    }

    public void setPerGallonDiscount(float discount) {
        prefs.edit().putFloat("PerGallonDiscount", discount).apply();
    }

    public void setPointsBalance(String balance) {
        prefs.edit().putString("PointsBalance", balance).apply();
    }

    public String getGameUserId(String missingValue) {
        return prefs.getString("GameUserId", missingValue);
    }

    public boolean isExistingUser() {
        return prefs.getBoolean("ExistingUser", false);
    }

    public boolean isExistingUserSaved() {
        return prefs.getBoolean("ExistingUserSaved", false);
    }

    /**
     * Records whether this is an existing user, once.
     */
    public void setExistingUserSaved(boolean existingUser) {
        // Both flags go through one editor, so they are applied together. Once ExistingUserSaved
        // is true, ExistingUser holds the recorded answer.
        prefs.edit().putBoolean("ExistingUser", existingUser).putBoolean("ExistingUserSaved", true).apply();
    }

    public String getUserName() {
        return prefs.getString("UserName", "");
    }

    public void setUserName(String name) {
        prefs.edit().putString("UserName", name).apply();
    }

    public String getUserEmail() {
        return prefs.getString("UserEmail", "");
    }

    public void setUserEmail(String email) {
        prefs.edit().putString("UserEmail", email).apply();
    }

    public String getUserPhone() {
        return prefs.getString("UserPhone", "");
    }

    public void setUserPhone(String phone) {
        prefs.edit().putString("UserPhone", phone).apply();
    }

    public boolean isNetworkEnabled(String network) {
        // The key is "Network" followed by the name exactly as given; a network never stored reads
        // as disabled.
        return prefs.getBoolean("Network" + network, false);
    }

    public void setNetworkEnabled(String network, boolean enabled) {
        prefs.edit().putBoolean("Network" + network, enabled).apply();
    }

    // Search and map

    public String getSearchText() {
        return prefs.getString("SearchText", "");
    }

    public int getBrandId() {
        return prefs.getInt("BrandId", 0);
    }

    public int getPriceType() {
        return prefs.getInt("PriceType", 0);
    }

    public int getFuelPriceType() {
        return prefs.getInt("FuelPriceType", 0);
    }

    public int getAmenityFuelFilter() {
        return prefs.getInt("AmenityFuelFilter", 0);
    }

    public List<Integer> getAmenityFilter() {
        List<Integer> ids = new ArrayList<Integer>();
        // Unlike the beacon lists, empty parts are tested with StringUtils.isEmpty. A non-numeric
        // part still throws NumberFormatException from Integer.valueOf.
        for (String id : prefs.getString("AmenityFilter", "").split(",")) {
            if (!StringUtils.isEmpty(id)) {
                ids.add(Integer.valueOf(id));
            }
        }
        return ids;
    }

    /**
     * -1 until a unit is chosen.
     */
    public int getDistanceUnit() {
        return prefs.getInt("DistanceUnit", -1);
    }

    public double getDistance() {
        // Stored as a float and widened to double, so the result has only float precision: 0.1
        // comes back as about 0.10000000149.
        return prefs.getFloat("Distance", 0F);
    }

    public boolean isMyLocationEnabled() {
        return prefs.getBoolean("MyLocationEnabled", true);
    }

    /**
     * The country the map opens on, -1 until one is set.
     */
    public int getDefaultLocation() {
        // Reads the key "Country", which is the key setCountry writes.
        return prefs.getInt("Country", -1);
    }

    public int getDefaultZoom() {
        return prefs.getInt("DefaultZoom", -1);
    }

    public void setCountry(int countryId) {
        prefs.edit().putInt("Country", countryId).apply();
    }

    public String getBitmapUrl(String filename) {
        // One key per file name; null when no URL was stored for that name.
        return prefs.getString("BitmapUrl" + filename, null);
    }

    public void setBitmapUrl(String filename, String url) {
        prefs.edit().putString("BitmapUrl" + filename, url).apply();
    }

    public ArrayList<String> getWaypoints() {
        ArrayList<String> waypoints = new ArrayList<String>();
        String stored = prefs.getString("Waypoints", "");
        if (!StringUtils.isEmpty(stored)) {
            // Entries are separated by newlines, so a waypoint containing a newline comes back as
            // two. The empty check above avoids returning a single empty waypoint.
            for (String waypoint : stored.split("\n")) {
                waypoints.add(waypoint);
            }
        }
        return waypoints;
    }

    /**
     * One waypoint a line.
     */
    public void saveWaypoints(ArrayList<String> waypoints) {
        prefs.edit().putString("Waypoints", CollectionUtils.join(waypoints, "\n")).apply();
    }

    public boolean isFilterChecked() {
        return prefs.getBoolean("FilterChecked", false);
    }
}
