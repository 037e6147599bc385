package com.example.burnairmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.example.burnairmap.service.LocationUpdatesService;
import com.example.burnairmap.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's host here: Robolectric starts the activity that the launcher intent resolves to, with
 * the site's API at the address given as -Dreport.location.url, and prints the address that the
 * web view loaded. Started through surefire, see README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Does what the device would around the app: runs LocationUpdatesService for the activity to
     * bind, and keeps the keyguard locked, since Robolectric answers an unlocked dismiss request
     * through the callback that the app leaves null, as the platform allows.
     */
    public static ActivityController<MainActivity> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        LocationUpdatesService service = Robolectric.buildService(LocationUpdatesService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class), service.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void start() {
        String api = System.getProperty("report.location.url");
        if (api != null) {
            Constants.REPORT_LOCATION_URL = api;
        }
        Intent launcher = launcherIntent();
        System.out.println("Launcher intent opens " + launcher.getComponent().getClassName());
        WebView webView = launch(launcher).get().findViewById(R.id.web_view);
        System.out.println("API: " + Constants.REPORT_LOCATION_URL);
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
