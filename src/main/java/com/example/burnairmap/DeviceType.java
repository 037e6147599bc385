package com.example.burnairmap;

/**
 * Where a live-tracking fix comes from.
 */
public enum DeviceType {
    MOBILE
}
