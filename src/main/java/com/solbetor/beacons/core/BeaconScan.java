/*
 * Holds one sighting's five values, all set once by the constructor. Because it is Serializable,
 * Java serialization writes out all five fields.
 */
package com.solbetor.beacons.core;

import java.io.Serializable;

/**
 * One sighting of a beacon: its identity (proximity UUID, major, minor), the signal strength in
 * dBm and when it was seen, in milliseconds since the epoch.
 */
public class BeaconScan implements Serializable
{
	private String uuid;
	private int major;
	private int minor;
	private int rssi;
	private long detectedAt;

	public BeaconScan(String uuid, int major, int minor, int rssi, long detectedAt)
	{
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.rssi = rssi;
		this.detectedAt = detectedAt;
	}
}
