package com.example.burnairmap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.burnairmap.utils.Constants;
import com.example.burnairmap.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import siteapi.SiteApiStandIn;

/**
 * Starts the app as AppHost does, against one site API stand-in for all tests: Utils keeps the
 * ApiService, and with it the address, that it first built.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static SiteApiStandIn api;
    protected Application app;
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void startStandInAndResetState() throws IOException {
        if (api == null) {
            api = new SiteApiStandIn(0);
        }
        app = RuntimeEnvironment.getApplication();
        // one application a process on a device, a new one a test here
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // answered at an earlier start; only one permission request can be open at a time
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Constants.SITE_URL = "https://www.flightmap.example";
        Constants.REPORT_LOCATION_URL = "http://127.0.0.1:" + api.port();
        Utils.accessToken = "";
        Utils.isLiveTrackingEnabled = false;
        Utils.trackingTypeID = 0;
        Utils.autoDetectionEnabled = false;
        Utils.timeLastSendToServer = -1;
        Utils.webViewReceivedError = false;
        ReflectionHelpers.setStaticField(Utils.class, "networkWasLost", false);
        Utils.mainQueue.clear();
        api.fixes.clear();
        api.requests.clear();
    }

    @After
    public void stopActivities() {
        for (ActivityController<MainActivity> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    protected ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = AppHost.launch(intent);
        started.add(controller);
        return controller;
    }

    protected Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** The newest activity started with this action, past the permission requests. */
    protected Intent startedActivity(String action) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no activity started for " + action);
    }

    protected static ShadowWebView web() {
        return shadowOf(MainActivity.mView);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the API's answers come on other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
