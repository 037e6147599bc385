/*
 * Checks what the activity loads and restores at start and when a new intent arrives. It covers
 * the site from the launcher, deep links at cold start and while running, and notification
 * queries. Each test starts through AppTestBase, which resets the static state first, and then
 * reads the last loaded URL from the web view's shadow.
 */
package com.example.burnairmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.WindowManager;

import com.example.burnairmap.utils.Constants;
import com.example.burnairmap.utils.Utils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherOpensTheSiteWithTheSavedTrackingState() {
        // Written before launch, so the test can see the start read these values back into Utils.
        Utils.getSharedPreferences(app).edit().putBoolean("liveTracking", true)
                .putInt("liveTrackingType", 1001).putBoolean("autoDetectionKey", true).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The base class grants this permission; denying it here makes the start ask for it, which
        // is checked last.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);

        MainActivity activity = launch(AppHost.launcherIntent()).get();

        assertEquals("https://www.flightmap.example", web().getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(Utils.isLiveTrackingEnabled);
        assertEquals(1001, Utils.trackingTypeID);
        assertTrue(Utils.autoDetectionEnabled);
        // A registered location listener and a network callback show that the restored live
        // tracking took effect at start.
        assertFalse(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        assertFalse(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void betaPermissionSwitchesSiteAndApi() {
        // Granting this permission is expected to move both the page and the API to their beta
        // hosts.
        shadowOf(app).grantPermissions("com.burnair.permission.BETA_URL");

        launch(AppHost.launcherIntent());

        assertEquals("https://www.app-site.example/_BETA/flymap/", web().getLastLoadedUrl());
        assertEquals("https://dev-api.app-api.example", Constants.REPORT_LOCATION_URL);
    }

    @Test
    public void deepLinksAtColdStart() {
        // A link on the cloud host loads unchanged.
        launch(view("https://www.app-cloud.example/flights/1"));
        assertEquals("https://www.app-cloud.example/flights/1", web().getLastLoadedUrl());

        // A link on any other host falls back to the site address.
        launch(view("https://www.elsewhere.example/flights/1"));
        assertEquals("https://www.flightmap.example", web().getLastLoadedUrl());

        // An igcviewer link is handed to Chrome through its URL scheme, and the activity finishes.
        MainActivity activity = launch(view("https://www.app-cloud.example/igcviewer/2")).get();
        assertEquals("googlechrome://navigate?url=https://www.app-cloud.example/igcviewer/2",
                startedActivity(Intent.ACTION_VIEW).getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinksWhileRunning() {
        ActivityController<MainActivity> running = launch(AppHost.launcherIntent());

        // On a running activity, links arrive through newIntent and load the same way as at cold
        // start.
        running.newIntent(view("https://www.app-cloud.example/flights/3"));
        assertEquals("https://www.app-cloud.example/flights/3", web().getLastLoadedUrl());

        // An exportmodules link leaves for Chrome, like an igcviewer link.
        running.newIntent(view("https://www.app-cloud.example/exportmodules/4"));
        assertEquals("googlechrome://navigate?url=https://www.app-cloud.example/exportmodules/4",
                startedActivity(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void notificationQueryOpensItsPage() {
        ActivityController<MainActivity> running = launch(
                new Intent(app, MainActivity.class).putExtra("query", "/news/5"));
        assertEquals("https://www.app-cloud.example/news/5", web().getLastLoadedUrl());

        // the query of the start is not shown again over a later link
        running.newIntent(view("https://www.app-cloud.example/flights/6"));
        // This link loads as is, even though the activity was started with a query.
        assertEquals("https://www.app-cloud.example/flights/6", web().getLastLoadedUrl());

        running.newIntent(new Intent(app, MainActivity.class).putExtra("query", "/news/7"));
        assertEquals("https://www.app-cloud.example/news/7", web().getLastLoadedUrl());
    }
}
