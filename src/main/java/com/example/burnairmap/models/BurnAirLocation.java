/*
 * Immutable record of one fix. The constructor fills fifteen fields, and the getters only read
 * them back. Each optional measurement is carried as a flag plus a value. The six fields for
 * device id, device type, vertical speed and source are set where they are declared, so every
 * instance reports the same null, false, zero and MOBILE values for them.
 */
package com.example.burnairmap.models;

import com.example.burnairmap.DeviceType;

/**
 * One live-tracking fix as it is posted to the site's API. epoch is when the fix was taken over,
 * time when the device took it, both in ms. A phone fix has no device id, no vertical speed of its
 * own and no source.
 */
public class BurnAirLocation {

    /**
     * Nothing here links epoch to time or checks their order; the caller sets both.
     */
    private final long epoch;
    private final long time;
    private final int typeID;
    private final double latitude;
    private final double longitude;
    /**
     * Each has* flag tells whether the value field after it holds a real measurement. A false flag
     * still leaves the passed value stored as given, so readers check the flag before using the
     * value.
     */
    private final boolean hasAccuracy;
    private final float accuracy;
    private final boolean hasBearing;
    private final float bearing;
    private final boolean hasHSpeed;
    private final float hSpeed;
    private final boolean hasVerticalAccuracy;
    private final float verticalAccuracyMeters;
    private final boolean hasAltitude;
    private final double altitude;
    /**
     * These six fields are fixed at declaration and the constructor cannot set them. Every fix
     * therefore carries no device id, MOBILE as its type, no vertical speed and no source.
     */
    private final String deviceId = null;
    private final DeviceType deviceType = DeviceType.MOBILE;
    private final boolean hasVSpeed = false;
    private final float vSpeed = 0;
    private final String source = null;
    private final String sourceRaw = null;

    /**
     * Takes the fifteen values in the field order above. Neighbouring booleans or floats can be
     * swapped without a compile error, so callers must keep this order.
     */
    public BurnAirLocation(long epoch, long time, int typeID, double latitude, double longitude,
                           boolean hasAccuracy, float accuracy, boolean hasBearing, float bearing,
                           boolean hasHSpeed, float hSpeed, boolean hasVerticalAccuracy,
                           float verticalAccuracyMeters, boolean hasAltitude, double altitude) {
        this.epoch = epoch;
        this.time = time;
        this.typeID = typeID;
        this.latitude = latitude;
        this.longitude = longitude;
        this.hasAccuracy = hasAccuracy;
        this.accuracy = accuracy;
        this.hasBearing = hasBearing;
        this.bearing = bearing;
        this.hasHSpeed = hasHSpeed;
        this.hSpeed = hSpeed;
        this.hasVerticalAccuracy = hasVerticalAccuracy;
        this.verticalAccuracyMeters = verticalAccuracyMeters;
        this.hasAltitude = hasAltitude;
        this.altitude = altitude;
    }

    public long getEpoch() {
        return epoch;
    }

    public long getTime() {
        return time;
    }

    public int getTypeID() {
        return typeID;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean hasAccuracy() {
        return hasAccuracy;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public boolean hasBearing() {
        return hasBearing;
    }

    public float getBearing() {
        return bearing;
    }

    public boolean hasHSpeed() {
        return hasHSpeed;
    }

    public float getHSpeed() {
        return hSpeed;
    }

    public boolean hasVerticalAccuracy() {
        return hasVerticalAccuracy;
    }

    public float getVerticalAccuracyMeters() {
        return verticalAccuracyMeters;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Always false, and getVSpeed always returns 0, so a reader that checks the flag first skips
     * vertical speed for every instance.
     */
    public boolean hasVSpeed() {
        return hasVSpeed;
    }

    public float getVSpeed() {
        return vSpeed;
    }

    public String getSource() {
        return source;
    }

    public String getSourceRaw() {
        return sourceRaw;
    }
}
