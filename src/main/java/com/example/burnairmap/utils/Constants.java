/*
 * Holds app-wide static values: server base URLs, string keys for intent extras and stored flags,
 * Bluetooth service and characteristic identifiers, timeouts, and the speed, point-count and
 * altitude thresholds for takeoff and landing auto-detection. Other classes read these static
 * fields directly; the only work done here is one UUID parse and one multiplication.
 */
package com.example.burnairmap.utils;

import java.util.UUID;

/**
 * Central repository for application-wide constants, keys, and configuration values.
 */
public class Constants {

    /**
     * SITE_URL and REPORT_LOCATION_URL are not final, so other code can reassign them at runtime,
     * while their BETA counterparts are final.
     */
    public static String SITE_URL = "https://www.flightmap.example";
    public static final String BETA_URL = "https://www.flightmap-ch.example/_BETA/flymap/";
    public static String REPORT_LOCATION_URL = "https://api.flightmap.example";
    public static final String REPORT_LOCATION_BETA_URL = "https://dev-api.flightmap.example";

    public static final int  LOCATIONS_BATCH_SIZE = 999;
    public static final String LANDED_NOTIFICATION_ACTION_EXTRA_KEY = "notificationLandedExtraKey";
    public static final String ASK_LANDED_NOTIFICATION_ACTION_EXTRA_KEY = "notificationAskLandedExtraKey";
    public static final String NOTIFICATION_FROM_XCTRACER_EXTRA_KEY = "notificationFromXCTtracerExtraKey";
    public static final String LIVE_TRACKING_TYPE_ID_KEY = "liveTrackingType";
    public static final int AUTO_DETECTION_LIVE_TRACKING_TYPE = 7000;
    public static final String BLUETOOTH_FEATURE_REQUESTED_KEY = "bluetoothRequested";
    public static final String LOCATION_FOR_BLUETOOTH_REQUESTED_KEY = "locationForBluetoothRequested";
    public static final String PERMISSIONS_FOR_BLUETOOTH_REQUESTED_KEY = "permissionsForBluetoothRequested";
    public static final String LIVE_TRACKING_KEY = "liveTracking";
    public static final String BACKGROUND_LOCATION_REQUESTED_KEY = "backgroundLocationRequestedKey";
    public static final String GPS_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String XCT_DEVICE_ID_CMD = "$PFLAC,R,RADIOID\r\n";
    /**
     * Written as a product and folded by the compiler into the constant int 29000.
     */
    public static final int  BLE_SCANNING_TIMEOUT = 1000 * 29;
    /**
     * Parsed once when the class initializes, so a malformed string here would make
     * UUID.fromString throw and the class fail to load.
     */
    public static final UUID GPS_SERVICE_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final String ACCESS_TOKEN_KEY = "access_token";
    public static final int  LOCATION_BACKGROUND_SERVICE_FIRST_WARNING_TIMEOUT = 180;
    public static final int  LOCATION_BACKGROUND_SERVICE_NEXT_WARNING_TIMEOUT = 60;
    public static final String PERMISSION_XTRACER_TRACKING = "com.burnair.permission.XTRACER_TRACKING_PERMISSION";
    public static final String AUTO_DETECTION_KEY = "autoDetectionKey";

    // --- Auto-detection Thresholds ---

    // Slow Detection
    public static final double AUTO_DETECTION_SLOW_DETECTION_TAKEOFF_MIN_SPEED = 14.0; // 50km/h in m/s
    /**
     * A speed between 6 and 14 passes neither the slow takeoff test nor the slow landing test.
     */
    public static final double AUTO_DETECTION_SLOW_DETECTION_LAND_MAX_SPEED = 6.0;    // 21km/h in m/s
    public static final int    AUTO_DETECTION_SLOW_DETECTION_TAKEOFF_MIN_POINTS = 6;
    public static final int    AUTO_DETECTION_SLOW_DETECTION_LAND_MIN_POINTS = 60;
    public static final double AUTO_DETECTION_SLOW_DETECTION_LAND_MAX_ALTITUDE_CHANGE = 50;
    
    // Fast Detection
    public static final double AUTO_DETECTION_FAST_DETECTION_TAKEOFF_MIN_SPEED = 20.0;  // 72km/h in m/s
    /**
     * Compared with the slow set, the fast set needs a higher takeoff speed but only 3 instead of
     * 6 points. It accepts a landing only under a lower speed and a smaller altitude change, over
     * 20 instead of 60 points.
     */
    public static final double AUTO_DETECTION_FAST_DETECTION_LAND_MAX_SPEED = 4.0;    // 14km/h in m/s
    public static final int    AUTO_DETECTION_FAST_DETECTION_TAKEOFF_MIN_POINTS = 3;   
    public static final int    AUTO_DETECTION_FAST_DETECTION_LAND_MIN_POINTS = 20;
    public static final double AUTO_DETECTION_FAST_DETECTION_LAND_MAX_ALTITUDE_CHANGE = 6;

}
