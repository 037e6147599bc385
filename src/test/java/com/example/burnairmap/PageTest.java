/*
 * Calls the web view's clients and the activity's permission callbacks by hand, as the WebView and
 * the platform would, to check how the page meets Android. The areas covered are link handling,
 * new windows, the back key, the file chooser, geolocation prompts and scripts sent into the page.
 * Each test launches from the launcher intent and takes the WebViewClient or WebChromeClient from
 * the web view's shadow. It then checks the started intents, permission requests, dialogs, or the
 * values handed back to the page's callbacks.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.burnairmap.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PageTest extends AppTestBase {

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    /**
     * A main-frame GET with a gesture and no headers, enough for shouldOverrideUrlLoading to
     * decide on the URL alone.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void navigationLeavesThePageForOtherAppsAndGoesBackInIt() {
        MainActivity activity = launch(AppHost.launcherIntent()).get();
        WebViewClient client = web().getWebViewClient();

        // False keeps the site's own page in the web view. True means the app handled the link
        // itself; here a mailto link leaves as an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(MainActivity.mView, request("https://www.flightmap.example/map")));
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.mView, request("mailto:pilot@example.com")));
        assertEquals("mailto:pilot@example.com", startedActivity(Intent.ACTION_VIEW).getDataString());
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.mView, request("intent://flights/1#Intent;scheme=geo;end")));
        Intent link = startedActivity(Intent.ACTION_VIEW);
        assertEquals("geo://flights/1", link.getDataString());
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));
        // This link is still consumed, and the test expects a toast that begins with the link
        // followed by a colon.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.mView, request("intent:#Intent;i.n=x;end")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("intent:#Intent;i.n=x;end: "));

        // HitTestResult has no public constructor or setter, so reflection builds one that carries
        // the link a new window would open.
        WebView.HitTestResult hit = ReflectionHelpers.callConstructor(WebView.HitTestResult.class);
        ReflectionHelpers.callInstanceMethod(hit, "setExtra",
                ReflectionHelpers.ClassParameter.from(String.class, "https://www.elsewhere.example/"));
        web().setHitTestResult(hit);
        // Asking for a new window ends in an ACTION_VIEW intent for the hit-test link.
        web().getWebChromeClient().onCreateWindow(MainActivity.mView, false, true, null);
        assertEquals("https://www.elsewhere.example/", startedActivity(Intent.ACTION_VIEW).getDataString());

        // When the page can go back, the back key calls goBack exactly once.
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
    }

    @Test
    public void fileChooserAsksForPermissionsThenHandsThePhotoToThePage() {
        MainActivity activity = launch(AppHost.launcherIntent()).get();
        ShadowActivity shadow = shadowOf(activity);
        WebChromeClient chrome = web().getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();

        // Without the images permission, the chooser is not shown, false goes back to the WebView
        // and READ_MEDIA_IMAGES is requested.
        assertFalse(chrome.onShowFileChooser(MainActivity.mView, picked::add, null));
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadow.getLastRequestedPermission().requestedPermissions);
        // The two answers are delivered under request codes 400 and 401, camera first and then
        // images, both granted.
        activity.onRequestPermissionsResult(400, new String[]{Manifest.permission.CAMERA}, new int[]{GRANTED});
        activity.onRequestPermissionsResult(401, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{GRANTED});

        // With both permissions granted, the chooser opens. Its initial intents are pick, camera
        // capture and get content, in that order, so index 1 is the camera.
        assertTrue(chrome.onShowFileChooser(MainActivity.mView, picked::add, null));
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Parcelable[] sources = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(Intent.ACTION_PICK, ((Intent) sources[0]).getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) sources[2]).getAction());
        Intent camera = (Intent) sources[1];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo target is a URI of the app's file provider, and its file already exists in the
        // external cache dir before any picture is taken.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.example.burnairmap.provider", photo.getAuthority());
        assertTrue(new File(activity.getExternalCacheDir(), photo.getLastPathSegment()).exists());

        // RESULT_OK with no data hands the camera URI to the page as a one-element array.
        shadow.receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, picked.get(0));
    }

    @Test
    public void geolocationIsAskedForThenAnsweredToThePage() {
        MainActivity activity = launch(AppHost.launcherIntent()).get();
        WebChromeClient chrome = web().getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        // The callback records only the allow flag. The first prompt requests both location
        // permissions, and the grant delivered under code 34 answers true.
        chrome.onGeolocationPermissionsShowPrompt("https://www.flightmap.example", (origin, allow, retain) -> answers.add(allow));
        assertArrayEquals(location, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(34, location, new int[]{GRANTED, GRANTED});
        assertEquals(List.of(true), answers);

        // after a refusal, the rationale comes first
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        chrome.onGeolocationPermissionsShowPrompt("https://www.flightmap.example", (origin, allow, retain) -> answers.add(allow));
        // The precise-location rationale is shown instead of a direct request.
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.precise_location_permission_rationale), shadowOf(rationale).getMessage());
        // The negative button answers the page false.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of(true, false), answers);

        // With fine location already granted, the page gets true without any permission result
        // being delivered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://www.flightmap.example", (origin, allow, retain) -> answers.add(allow));
        assertEquals(List.of(true, false, true), answers);
    }

    @Test
    public void bluetoothButtonScriptReachesThePage() {
        launch(AppHost.launcherIntent());

        // The main looper is run before the check, so a script posted to it has been evaluated.
        Utils.toggleBluetoothButton(true);
        idle();

        assertEquals("javascript:burnairMap.toggleBluetooth(true)", web().getLastEvaluatedJavascript());
    }
}
