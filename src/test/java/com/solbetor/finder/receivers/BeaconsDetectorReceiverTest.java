/*
 * Checks that the detector broadcast leads to exactly one detection being posted, for the single
 * beacon in range that matches the init's filters. Three scan results are queued on the shadow LE
 * scanner before the broadcast, so the scan the receiver starts sees them straight away. Only one
 * of them has both the filter UUID and an allowed major. The test then reads what FinderApiServer
 * recorded for this device's id, waiting for the first detection and then half a second more, so a
 * wrongly sent second detection would still be counted.
 */
package com.solbetor.finder.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.UUID;

import standin.FinderApiServer;

/**
 * The detector broadcast starts a scan for the init's beacon filters (the stand-in names one UUID
 * and majors 1 and 2); a matching beacon is sent to the server, other beacons are not.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconsDetectorReceiverTest {

    @Test
    public void aFilteredBeaconSightingIsSentToTheServer() throws Exception {
        MainScreen home = StartTest.startHome();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Beacons in range: the filters' UUID with another major, with major 2, and another UUID.
        UUID uuid = UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(beacon(adapter, uuid, 7, 1));
        // The only match: the filter UUID with major 2 and minor 5, which the assertions below
        // expect.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(beacon(adapter, uuid, 2, 5));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(beacon(adapter, UUID.randomUUID(), 1, 6));

        // An explicit intent to the receiver class, so only that receiver gets the broadcast.
        home.sendBroadcast(new Intent(home, BeaconsDetectorReceiver.class));
        String deviceId = new Preferences(home).getDeviceId();
        long end = System.currentTimeMillis() + 10000;
        while (detections(deviceId).size() < 1 && System.currentTimeMillis() < end) {
            StartTest.idle(100);
        }
        // Extra wait after the first detection, so any later second one would show in the count.
        StartTest.idle(500);

        JsonArray sent = detections(deviceId);
        assertEquals(1, sent.size());
        JsonObject detection = sent.get(0).getAsJsonObject().getAsJsonObject("Detection");
        assertEquals(uuid.toString(), detection.getAsJsonObject("Scan").get("Uuid").getAsString());
        assertEquals(2, detection.getAsJsonObject("Scan").get("Major").getAsInt());
        assertEquals(5, detection.getAsJsonObject("Scan").get("Minor").getAsInt());
        assertEquals(1, detection.get("AppState").getAsInt());
    }

    /**
     * Keeps only the requests recorded for this device whose Service is the detection path;
     * requests for other services are skipped.
     */
    private static JsonArray detections(String deviceId) {
        JsonArray detections = new JsonArray();
        for (JsonElement request : FinderApiServer.received(deviceId)) {
            if ("/Beacons/SubmitDetection".equals(request.getAsJsonObject().get("Service").getAsString())) {
                detections.add(request);
            }
        }
        return detections;
    }

    /** An iBeacon advertisement: Apple manufacturer data with the UUID, major and minor. */
    private static ScanResult beacon(BluetoothAdapter adapter, UUID uuid, int major, int minor) {
        // The writes come to exactly 27 bytes (4 + 2 header bytes, two 8-byte UUID halves, two
        // 2-byte shorts, one final byte), so array() returns a fully written buffer. ByteBuffer is
        // big-endian by default and the most significant half goes first, so the UUID parses back
        // to the same string. Major and minor are cast to short, so values above 65535 would wrap.
        byte[] advertisement = ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0x00)
                .put((byte) 0x02).put((byte) 0x15).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
        // parseFromBytes is not public, so it is called through reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advertisement));
        // Fixed device address and signal strength, with timestamp 0.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, -60, 0L);
    }
}
