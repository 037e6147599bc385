/*
 * Checks that a failed elevation lookup returns NaN, shows one toast naming the tile and turns
 * Utils.autoDetectionEnabled off; Robolectric lets the toasts be read back.
 */
package com.example.burnairmap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HgtReaderTest {

    @Test
    public void missingTileGivesNaNAndTurnsAutoDetectionOff() {
        // Set true first so the final assertFalse proves that the failed lookup switched it off.
        Utils.autoDetectionEnabled = true;

        double elevation = HgtReader.getElevationFromHgt(46.9, 7.25, RuntimeEnvironment.getApplication());

        assertTrue(Double.isNaN(elevation));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Get elevation from n46e007 failed"));
        assertFalse(Utils.autoDetectionEnabled);
        assertEquals(1, ShadowToast.shownToastCount());

        // south and west: the tile of the south-west corner
        HgtReader.getElevationFromHgt(-33.5, -70.25, RuntimeEnvironment.getApplication());
        // Tile names follow the floored coordinates: -33.5 floors to -34, giving s34, and -70.25
        // floors to -71, giving w071.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Get elevation from s34w071 failed"));
    }
}
