/*
 * Tests live tracking end to end. The page switches tracking on through the Android bridge, and
 * GPS fixes are simulated through the shadow LocationManager. The test then checks the posts that
 * reach the local API, Utils' queue and the saved preferences. It also covers network loss and
 * return, automatic take-off and landing detection, and the battery-optimisation prompts. Helpers
 * advance the clock, call the network callbacks and hold the API busy, so that a post can stay in
 * flight while the network changes.
 */
package com.example.burnairmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.example.burnairmap.utils.Utils;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class TrackingTest extends AppTestBase {

    /**
     * The controller from startTracking, kept so that tests can send the running activity new
     * intents.
     */
    private ActivityController<MainActivity> running;

    /** Signed in, location permitted, the page sets the type and switches tracking on. */
    private WebAppInterface startTracking(String type) throws InterruptedException {
        // Location permission is granted before launch, so that switching tracking on can register
        // for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        running = launch(AppHost.launcherIntent());
        CookieManager.getInstance().setCookie("https://www.flightmap.example", "access_token=pilot-1");
        web().getWebViewClient().onPageFinished(MainActivity.mView, "https://www.flightmap.example");
        // Tracking is switched on only after the cookie's token has reached Utils, which happens
        // off the main thread; hence the await.
        await(() -> Utils.accessToken.equals("pilot-1"));
        // The bridge is taken from the web view under the name Android and called as the page
        // would. Its callbacks are posted to the main looper, and idle() runs them.
        WebAppInterface page = (WebAppInterface) web().getJavascriptInterface("Android");
        page.setLiveTrackingType(type);
        page.setLiveTracking(true);
        idle();
        return page;
    }

    /** One GPS fix, 3 s after the last, as the service asks for them. */
    private void fix(double speed, double altitude) {
        // Advancing 3 s per fix moves the clock the way the service's interval does. Two fixes
        // after a post fall 3 s and 6 s later, still inside the 10 s window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(46.123456);
        location.setLongitude(7.654321);
        location.setSpeed((float) speed);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered to every registered listener, including the service's, which broadcasts the
        // fix inside the app.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    /** The platform tells the app's network callback that the network is gone or there. */
    private void network(boolean available) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        // Every registered callback is told about the currently active network, as the platform
        // would tell it.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (available) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }

    /** Keeps the stand-in busy with a request whose body has not come: the app's posts wait. */
    private Socket holdApi() throws Exception {
        // The headers promise a 2-byte body that only release writes, so the server stays on this
        // request. The 300 ms sleep lets the request arrive before the app posts.
        Socket held = new Socket("127.0.0.1", api.port());
        held.getOutputStream().write(("POST /v1/liveTracking HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "Authorization: Bearer held\r\nContent-Length: 2\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        Thread.sleep(300);
        return held;
    }

    private void release(Socket held) throws IOException {
        // Writing the two bytes completes the held request. Reading one byte waits for its answer
        // before the socket closes.
        held.getOutputStream().write("[]".getBytes(StandardCharsets.US_ASCII));
        held.getInputStream().read();
        held.close();
    }

    private SharedPreferences preferences() {
        return Utils.getSharedPreferences(app);
    }

    @Test
    public void trackingPostsEachFixAndWhatIsQueuedWhenSwitchedOff() throws Exception {
        WebAppInterface page = startTracking("1001");
        assertTrue(preferences().getBoolean("liveTracking", false));
        assertEquals(1001, preferences().getInt("liveTrackingType", -1));
        // In seconds, because the posted epoch is compared against it with 2 s of slack.
        long now = System.currentTimeMillis() / 1000;

        fix(5, 1500.4);
        await(() -> Utils.timeLastSendToServer > 0);
        // The post rounds its values: 46.123456 becomes 46.12346, 7.654321 becomes 7.65432, 5 m/s
        // becomes 18.0, and 1500.4 becomes 1500.
        JsonObject posted = api.fixes.get(0);
        assertEquals(now, posted.get("epoch").getAsLong(), 2);
        assertEquals(1001, posted.get("typeId").getAsInt());
        assertEquals(46.12346, posted.get("lat").getAsDouble(), 1e-9);
        assertEquals(7.65432, posted.get("lng").getAsDouble(), 1e-9);
        assertEquals(18.0, posted.get("hSpeed").getAsDouble(), 1e-9);
        assertEquals(1500, posted.get("altitude").getAsInt());

        // within 10 s of a post, fixes wait in the queue
        fix(5, 1510);
        fix(5, 1520);
        assertEquals(1, api.fixes.size());

        // Switching off flushes the two queued fixes, so the third post carries 1520. It also
        // removes the location listener and clears the saved flag.
        page.setLiveTracking(false);
        idle();
        await(() -> api.fixes.size() == 3);
        assertEquals(1520, api.fixes.get(2).get("altitude").getAsInt());
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        assertFalse(preferences().getBoolean("liveTracking", true));
    }

    @Test
    public void aPostTakesAtMost999FixesOldestFirst() throws Exception {
        startTracking("1001");
        for (int i = 0; i < 1000; i++) {
            // 1000 queued entries plus the new fix make 1001. One post takes the oldest 999,
            // epochs 0 to 998, and leaves 2 behind.
            Utils.mainQueue.add(new JSONObject().put("epoch", i).put("typeId", 1001));
        }

        fix(5, 1500);

        await(() -> Utils.timeLastSendToServer > 0);
        assertEquals(999, api.fixes.size());
        assertEquals(998, api.fixes.get(998).get("epoch").getAsInt());
        assertEquals(2, Utils.mainQueue.size());
    }

    @Test
    public void offlineFixesArePostedAndAFailedPageReloadedWhenTheNetworkReturns() throws Exception {
        startTracking("1001");
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network, fixes stay queued. The error flag lets the test count a page
        // reload when the network returns.
        connectivity.setActiveNetworkInfo(null);
        Utils.webViewReceivedError = true;

        fix(5, 1500);
        fix(5, 1510);
        assertTrue(api.fixes.isEmpty());

        connectivity.setActiveNetworkInfo(online);
        // On reconnection both queued fixes are posted in order, and the failed page is reloaded
        // once.
        network(true);
        await(() -> api.fixes.size() == 2);
        assertEquals(1510, api.fixes.get(1).get("altitude").getAsInt());
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    public void aPostInFlightWhenTheNetworkFlapsTakesOnlyItsOwnFixesAway() throws Exception {
        startTracking("1001");
        // The first fix's post stays in flight through the network loss and return, while the
        // second fix arrives meanwhile. After release only the in-flight fix leaves the queue, so
        // 1510 remains.
        Socket held = holdApi();
        fix(5, 1500);
        network(false);
        network(true);
        fix(5, 1510);

        release(held);
        await(() -> Utils.timeLastSendToServer > 0);
        assertEquals(1, Utils.mainQueue.size());
        assertEquals(1510, Utils.mainQueue.get(0).getInt("altitude"));
    }

    @Test
    public void theBackupQueueDrainsOnceAndKeepsWhatCameWhileItsPostWasInFlight() throws Exception {
        startTracking("1001");
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        fix(5, 1500);
        fix(5, 1510);

        // The two offline fixes go out in a post that is held in flight while the network flaps.
        // The fix at 1520 comes in while the network is down again.
        Socket held = holdApi();
        connectivity.setActiveNetworkInfo(online);
        network(true);
        network(false);
        network(true);
        connectivity.setActiveNetworkInfo(null);
        fix(5, 1520);
        release(held);
        await(() -> api.fixes.size() >= 2);

        connectivity.setActiveNetworkInfo(online);
        network(true);
        // Exactly three posts in all. The two earlier fixes were sent once despite the flap, and
        // 1520, which arrived while that post was in flight, goes out on the next reconnection.
        await(() -> api.fixes.stream().anyMatch(posted -> posted.get("altitude").getAsInt() == 1520));
        assertEquals(3, api.fixes.size());
    }

    @Test
    public void autoDetectionFindsTakeOffAndLanding() throws Exception {
        // Each player's shadow is recorded as it is created, and every sound reports a 300 ms
        // length with no preparation delay, so it can start.
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Type 7000 is stored as 7001, and auto detection is switched on and saved.
        startTracking("7000");
        assertEquals(7001, Utils.trackingTypeID);
        assertTrue(preferences().getBoolean("autoDetectionKey", false));

        // Three fixes at 6 m/s, 3 s apart, count as take-off. The type becomes 1001 and is saved,
        // and the fly sound starts.
        for (int i = 0; i < 3; i++) {
            fix(6, 1500 + 10 * i);      // 21.6 km/h
        }
        assertEquals(1001, Utils.trackingTypeID);
        assertEquals(1001, preferences().getInt("liveTrackingType", -1));
        assertEquals(R.raw.sound_fly, sounds.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());

        // Twenty fixes at 1 m/s over 60 s, with altitude varying by at most 3 m, count as a
        // landing. The type returns to 7001, the land sound plays and notification 123456 is
        // posted.
        for (int i = 0; i < 20; i++) {
            fix(1, 600 + i % 4);       // 3.6 km/h, level
        }
        assertEquals(7001, Utils.trackingTypeID);
        assertEquals(R.raw.sound_land, sounds.get(1).getSourceResId());
        Notification landed = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(123456);
        assertEquals(app.getString(R.string.landed_pushh_notification_title),
                landed.extras.getString(Notification.EXTRA_TEXT));

        // a tap asks first
        running.newIntent(shadowOf(landed.contentIntent).getSavedIntent());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog moves the type to 7009.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(7009, Utils.trackingTypeID);

        // The type is reset by hand, so that the notification's first action can be seen to set
        // 7009 with no dialog clicked.
        Utils.trackingTypeID = 7001;
        running.newIntent(shadowOf(landed.actions[0].actionIntent).getSavedIntent());
        assertEquals(7009, Utils.trackingTypeID);
    }

    @Test
    public void optimisationsAreAskedAwayAndWarnedOf() throws Exception {
        startTracking("1001");
        MainActivity activity = running.get();
        // Starting tracking asks, as an activity for result, for this package to be exempted from
        // battery optimisations.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.example.burnairmap", request.getDataString());

        // A cancelled answer brings a warning that lists the German steps to take. Its positive
        // button opens the app's details settings.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.warning_optimizations_enabled,
                        "\n\n- Optimierung der Batterie ausschalten\n\n- Standortermittlung \"Immer zulassen\""),
                shadowOf(warning).getMessage());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = startedActivity(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:com.example.burnairmap", settings.getDataString());

        // once lifted, background location is asked for
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // With the exemption granted, an OK result leads to a dialog whose positive button
        // requests background location.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
