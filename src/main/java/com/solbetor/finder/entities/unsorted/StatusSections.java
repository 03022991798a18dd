/*
 * Builds a diagnostic list of titled status rows when constructed. Each add*Section call appends
 * one StatusRow through addStatusRow and fills it with label/value entries read from the activity,
 * Preferences, system services and the app config. Boolean checks are stored as their
 * String.valueOf text ("true" or "false") and carry one of the static int ids. The informational
 * entries in the last section carry no id. Rows appear in construction order: Internet, Location,
 * Push Notifications, Beacons, Extra Information.
 */
package com.solbetor.finder.entities.unsorted;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.solbetor.shared.util.AndroidVersions;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.config.model.AppVersionInfo;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.LocationUtils;
import com.solbetor.finder.util.ScreenUtils;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.ViewFactory;

import java.util.ArrayList;

public class StatusSections extends ArrayList<StatusRow> {
    /**
     * Ids attached to the boolean entries below; the entries added in addInfoSection use the
     * two-argument addEntry and have none.
     */
    public static int DEVICE_LOCATION = -2;
    public static int APP_LOCATION = -3;
    public static int APP_NOTIFICATIONS = -4;
    public static int NOTIFICATIONS_REGISTERED = -5;
    public static int BLUETOOTH = 6;
    public static int APP_VERSION_FOR_BEACONS = -7;
    public static int BLUETOOTH_LE = -8;
    public static int LOCATION_ENABLED = -9;
    public static int LOCATION_ALLOWED = -10;
    public static int BLUETOOTH_ENABLED = -11;
    public static int INTERNET = -12;
    /**
     * Marked transient, so Java serialization of this list skips them and a deserialized copy
     * holds null here. The constructor's lookups are not repeated on that copy.
     */
    private transient Preferences prefs;
    private transient StandardActivity activity;

    public StatusSections(StandardActivity activity) {
        this.activity = activity;
        // prefs must be assigned before the section calls, because the location, notification and
        // info sections all read from it.
        prefs = new Preferences(activity);
        addInternetSection();
        addLocationSection();
        addNotificationsSection();
        addBeaconsSection();
        addInfoSection();
    }

    private void addInternetSection() {
        addStatusRow("Internet").addEntry("Connected to the Internet", String.valueOf(activity.isConnected()), INTERNET);
    }

    private void addLocationSection() {
        StatusRow statusRow = addStatusRow("Location");
        // hasSystemFeature reports whether the hardware feature is declared by the device, not
        // whether it is currently switched on. LOCATION_ENABLED covers that separately.
        statusRow.addEntry("Location Capable Device", String.valueOf(activity.getPackageManager().hasSystemFeature("android.hardware.location")), DEVICE_LOCATION);
        statusRow.addEntry("Location Enabled", String.valueOf(LocationUtils.isLocationEnabled(activity)), LOCATION_ENABLED);
        statusRow.addEntry("Location Allowed For App", String.valueOf(prefs.isLocationEnabled()), LOCATION_ALLOWED);
    }

    private void addNotificationsSection() {
        StatusRow statusRow = addStatusRow("Push Notifications");
        statusRow.addEntry("Push Notifications Allowed For App", String.valueOf(prefs.isNotificationsAccepted()), APP_NOTIFICATIONS);
        // True only when Preferences holds a non-empty registration id.
        statusRow.addEntry("Registered With GCM", String.valueOf(StringUtils.isNotEmpty(prefs.getRegistrationId())), NOTIFICATIONS_REGISTERED);
    }

    private void addBeaconsSection() {
        StatusRow statusRow = addStatusRow("Beacons");
        statusRow.addEntry("Bluetooth Capable Device", String.valueOf(activity.getPackageManager().hasSystemFeature("android.hardware.bluetooth")), BLUETOOTH);
        addBluetoothOn(statusRow);
        addBluetoothLowEnergy(statusRow);
        statusRow.addEntry("Android 4.4.4 or Greater", String.valueOf(AndroidVersions.isKitKatOrGreater()), APP_VERSION_FOR_BEACONS);
    }

    @TargetApi(18)
    private void addBluetoothLowEnergy(StatusRow row) {
        row.addEntry("Bluetooth Low Energy Supported", String.valueOf(activity.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")), BLUETOOTH_LE);
    }

    private void addBluetoothOn(StatusRow row) {
        // getDefaultAdapter returns null on a device without Bluetooth, so the null check reports
        // "false" there instead of throwing.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        row.addEntry("Bluetooth Enabled", String.valueOf(bluetoothAdapter != null && bluetoothAdapter.isEnabled()), BLUETOOTH_ENABLED);
    }

    private void addInfoSection() {
        StatusRow statusRow = addStatusRow("Extra Information");
        AppVersionInfo version = GBApplication.getInstance().getConfig().getAppVersionInfo();
        // Joins three version parts with dots. For example, app version 5, configuration 12 and
        // release 3 give "5.12.3".
        statusRow.addEntry("App Version ", version.getMobileAppVersion() + "." + version.getConfigurationNumber() + "." + version.getReleaseNumber());
        statusRow.addEntry("Version: ", String.valueOf(Build.VERSION.SDK_INT));
        statusRow.addEntry("Release: ", String.valueOf(Build.VERSION.RELEASE));
        // Shows the density name upper-cased, followed by the numeric display density in
        // parentheses.
        statusRow.addEntry("Density: ", ScreenUtils.getDensityName(activity).toUpperCase() + " (" + ViewFactory.getDisplayDensity(activity) + ")");
        statusRow.addEntry("Resolution: ", ScreenUtils.getResolution(activity));
        statusRow.addEntry("Language Code Used: ", prefs.getLanguageCode());
    }

    /**
     * Public and returning the new row, so entries can be chained onto it and further sections
     * appended after construction.
     */
    public StatusRow addStatusRow(String title) {
        StatusRow r = new StatusRow();
        r.setTitle(title);
        add(r);
        return r;
    }
}
