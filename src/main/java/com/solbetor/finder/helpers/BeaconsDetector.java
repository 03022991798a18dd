/*
 * start reads the stored beacon UUIDs and majors, turns them into manufacturer-data filters and
 * starts one scan with this class as the callback. The scanner calls onScanResult for each match.
 * onScanResult reads the UUID, major and minor back out of the frame and starts a
 * SubmitDetectionTask with this object as its listener. The static detector field keeps later
 * start calls from scanning a second time.
 */
package com.solbetor.finder.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solbetor.beacons.core.BeaconScan;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.SubmitDetectionRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.queries.SubmitDetectionTask;
import com.solbetor.finder.screens.home.MainScreen;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scans with Bluetooth LE for the iBeacon frames of the proximity UUIDs and majors of the init's
 * detection filters, and sends each sighting to the server, in the foreground while the home
 * screen runs. One detector scans per process; without Bluetooth, or before an init stored the
 * filters, nothing starts. The server's replies are not read.
 */
public class BeaconsDetector extends ScanCallback implements ResponseListener {
    // iBeacon frames are Apple manufacturer data: 0x02 0x15, the UUID, major, minor and tx power.
    private static final int APPLE = 0x004C;

    /**
     * Set when the scan starts. While it is non-null, later start calls return early.
     */
    private static BeaconsDetector detector;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BeaconsDetector(Context context) {
        this.context = context;
    }

    public static synchronized void start(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing or switched-off adapter leaves scanner null, which ends start.
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        Preferences prefs = new Preferences(context);
        if (detector != null || scanner == null || prefs.getBeaconUuids().isEmpty()) {
            return;
        }
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        for (String uuid : prefs.getBeaconUuids()) {
            // With no majors stored, there is one filter per UUID that matches any major.
            // Otherwise there is one filter per UUID and major; for example, 2 UUIDs and 3 majors
            // give 6 filters. UUID.fromString throws IllegalArgumentException on a malformed
            // stored string.
            if (prefs.getBeaconMajors().isEmpty()) {
                filters.add(createFilter(UUID.fromString(uuid), -1));
            }
            for (Integer major : prefs.getBeaconMajors()) {
                filters.add(createFilter(UUID.fromString(uuid), major));
            }
        }
        // The application context keeps the long-lived detector from holding on to an activity.
        detector = new BeaconsDetector(context.getApplicationContext());
        scanner.startScan(filters, new ScanSettings.Builder().build(), detector);
    }

    /**
     * Matches the frames of the UUID and, unless it is -1, the major.
     */
    private static ScanFilter createFilter(UUID uuid, int major) {
        // Bytes are written big-endian, ByteBuffer's default: 2 prefix bytes, 16 UUID bytes, 2
        // major bytes, and 2 zero bytes where the minor goes. A major of -1 writes 0, which the
        // mask then ignores.
        ByteBuffer data = ByteBuffer.allocate(22).put((byte) 0x02).put((byte) 0x15)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) Math.max(major, 0));
        byte[] mask = new byte[22];
        // The mask covers the prefix and UUID (18 bytes), or those plus the major (20 bytes). The
        // minor is never masked, so any minor matches. Example: major 300 writes 0x01 0x2C, and
        // both bytes must match.
        for (int i = 0; i < (major == -1 ? 18 : 20); i++) {
            mask[i] = (byte) 0xFF;
        }
        return new ScanFilter.Builder().setManufacturerData(APPLE, data.array(), mask).build();
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        byte[] frame = result.getScanRecord() != null ? result.getScanRecord().getManufacturerSpecificData(APPLE) : null;
        // The reads below need 22 bytes; a shorter frame would underflow the buffer, so it is
        // ignored.
        if (frame == null || frame.length < 22) {
            return;
        }
        ByteBuffer data = ByteBuffer.wrap(frame);
        // Skips the two prefix bytes so the reads line up with the layout createFilter writes.
        data.position(2);
        String uuid = new UUID(data.getLong(), data.getLong()).toString();
        // getShort is signed, and masking with 0xFFFF restores the unsigned value. Example: bytes
        // 0xFF 0xFE read as -2 and become 65534.
        int major = data.getShort() & 0xFFFF;
        int minor = data.getShort() & 0xFFFF;
        BeaconScan scan = new BeaconScan(uuid, major, minor, result.getRssi(), System.currentTimeMillis());
        // One task per sighting with no de-duplication, so a beacon seen repeatedly is sent every
        // time. The request also carries whether MainScreen is running.
        new SubmitDetectionTask(context, this, new SubmitDetectionRequest(scan, MainScreen.isRunning)).start();
    }

    @Override
    public Handler getHandler() {
        // A handler on the main looper, created once per detector and handed out for the response
        // callbacks.
        return handler;
    }

    @Override
    public void onSuccess(int operationId, BaseResponse<? extends BasePayload> response) {
    }

    @Override
    public void onFailure(int operationId, BaseResponse<? extends BasePayload> response) {
    }

    @Override
    public void onInvalidRequestHash(int operationId, BaseResponse<? extends BasePayload> response,
            BaseQuery<? extends BasePayload, ? extends BaseRequest> query) {
    }
}
