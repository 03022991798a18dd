/*
 * Wraps a beacon scan in a Detection for submission. It stamps the detection with an app-state
 * code that depends on whether the app is in the foreground.
 */
package com.solbetor.finder.entities.queries.requests;

import com.solbetor.beacons.core.BeaconScan;
import com.solbetor.finder.entities.beacons.Detection;

public class SubmitDetectionRequest extends BaseRequest {

    private Detection detection;

    private static final int APP_STATE_UNKNOWN = 0;
    private static final int APP_STATE_FOREGROUND = 1;
    private static final int APP_STATE_BACKGROUND = 2;
    private static final int APP_STATE_INACTIVE = 3;

    /**
     * The Detection is built from the scan first, and its app state is set afterwards.
     */
    public SubmitDetectionRequest(BeaconScan scan, boolean isForeground) {
        this.detection = new Detection(scan);
        this.detection.setAppState(getAppState(isForeground));
    }

    public Detection getDetection() {
        return detection;
    }

    public void setDetection(Detection detection) {
        this.detection = detection;
    }

    /**
     * Maps the flag to a code: true gives 1 (APP_STATE_FOREGROUND) and false gives 2
     * (APP_STATE_BACKGROUND).
     */
    private int getAppState(boolean isForeground) {
        return isForeground
                ? APP_STATE_FOREGROUND
                : APP_STATE_BACKGROUND;
    }
}
