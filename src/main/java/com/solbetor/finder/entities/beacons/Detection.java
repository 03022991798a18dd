/*
 * Pairs a beacon scan with an app state; the state is an int that stays 0 until setAppState runs,
 * and neither value has a getter.
 */
package com.solbetor.finder.entities.beacons;

import com.solbetor.beacons.core.BeaconScan;

import java.io.Serializable;

/**
 * One beacon sighting as reported to the server, with the state the app was in at the time.
 */
public class Detection implements Serializable {

    private BeaconScan scan;
    private int appState;

    public Detection(BeaconScan scan) {
        this.scan = scan;
    }

    public void setAppState(int appState) {
        this.appState = appState;
    }
}
