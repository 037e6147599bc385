/*
 * Hosts the web map in a WebView and connects it to device features: location tracking, the camera
 * and gallery for file inputs, geolocation prompts and push-notification links. onCreate restores
 * tracking state from shared preferences into static fields on Utils, sets up the WebView clients
 * and the "Android" JavaScript bridge, then picks the first URL from a push query extra, the
 * intent's deep link, or Constants.SITE_URL. The LocationUpdatesService is bound in onStart and
 * unbound in onStop, and the local location receiver is registered in onResume and unregistered in
 * onPause. The page turns live tracking on and off through WebAppInterface callbacks, which start
 * or stop service updates and lead into battery-optimization and background-location prompts.
 * Permission results come back through onRequestPermissionsResult, which updates the file-chooser
 * flags and answers any stored geolocation callback.
 */
package com.example.burnairmap;

import static com.example.burnairmap.utils.Utils.autoDetectionEnabled;
import static com.example.burnairmap.utils.Utils.isLiveTrackingEnabled;
import static com.example.burnairmap.utils.Utils.mainQueue;
import static com.example.burnairmap.utils.Utils.trackingTypeID;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.burnairmap.receiver.MyReceiver;
import com.example.burnairmap.service.LocationUpdatesService;
import com.example.burnairmap.utils.Constants;
import com.example.burnairmap.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

/**
 * Main activity.
 */
public class MainActivity extends AppCompatActivity implements WebAppInterface.WebListenerCallback {

    private static final String TAG = "MainActivity";

    /**
     * Code used in requesting runtime permissions.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS_FOR_TRACKING = 34;
    /**
     * Request code for the system battery-optimization exemption screen; onActivityResult matches
     * it to decide whether to ask for background location next or to warn again.
     */
    private static final int REQUEST_DISABLE_BATTERY_OPTIMIZATION = 3456;
    /**
     * Request code for the background location runtime request. No branch in
     * onRequestPermissionsResult matches it, so its result goes to the superclass.
     */
    private static final int REQUEST_BACKGROUND_LOCATION_PERMISSIONS_FOR_TRACKING = 1434;

    /**
     * Content URI of the temporary file the camera is told to write to. onShowFileChooser sets it,
     * and onActivityResult uses it and clears it on a successful result. It stays null when the
     * temporary file could not be created.
     */
    private Uri imageUri = null;
    /**
     * Request code for the image-source chooser; its result is turned into the Uri array passed to
     * mFilePathCallback.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 101;
    /**
     * Request code shared by the READ_MEDIA_IMAGES and WRITE_EXTERNAL_STORAGE requests; which one
     * is used depends on the API level.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 401;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 400;
    /**
     * Static field, reassigned on every onCreate, so it holds the WebView of the most recently
     * created instance.
     */
    public static WebView mView;

    /**
     * Assigned in onCreate before the first loadUrl, so onPageFinished can flush it without a null
     * check.
     */
    private CookieManager cookieManager;

    /**
     * Set only by the connection callbacks below. Unbinding in onStop clears the bound flag but
     * not this reference, so onDestroy can still reach the service after unbinding.
     */
    private LocationUpdatesService mLocationService = null;
    /**
     * Guards unbindService in onStop so the activity never unbinds a connection it does not hold.
     */
    private boolean mLocationServiceBound = false;

    /**
     * Cached camera permission state. Together with isEnabledStorage it must be true before the
     * file chooser opens.
     */
    private boolean isEnabledPhoto = false;
    /**
     * Cached storage or media-image permission state. Which permission it reflects depends on the
     * API level.
     */
    private boolean isEnabledStorage = false;

    // Monitors the state of the connection to the service.
    private final ServiceConnection mLocationServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast needs the service's onBind to return its LocalBinder in this process.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mLocationService = binder.getService();
            mLocationServiceBound = true;

            // Resumes saved live tracking only on the first connection after onCreate. Clearing
            // checkLiveTrackingOnStart afterwards stops each later onStart rebind from calling
            // requestLocationUpdates again.
            if (checkLiveTrackingOnStart && isLiveTrackingEnabled && checkFineLocationPermission()) {
                mLocationService.requestLocationUpdates();
            }
            checkLiveTrackingOnStart = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service process is lost unexpectedly, not on a normal
            // unbindService.
            mLocationService = null;
            mLocationServiceBound = false;
        }
    };

    /**
     * Pending WebView file-input callback. It must be answered exactly once, with a Uri array or
     * null, before a new chooser can be tracked.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private String mCameraPhotoPath;
    /**
     * Origin of a geolocation prompt that is waiting for the runtime permission result;
     * sendGeoLocationCallback reads it together with mGeoLocationCallback.
     */
    private String mGeoLocationRequestOrigin;
    /**
     * Callback of the waiting geolocation prompt. Neither it nor the origin is cleared after it is
     * answered.
     */
    private GeolocationPermissions.Callback mGeoLocationCallback;
    /**
     * Set to true in onCreate and consumed by the first onServiceConnected; see the check there.
     */
    private boolean checkLiveTrackingOnStart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the URL choice at the end of onCreate so that a push query extra can take
        // priority over the deep link.
        checkFCMMessage(getIntent());
        Uri data = getIntent().getData();
        if (data != null) {
            // The full data URI string is kept and later compared by substring and host checks.
            deepLink = data.toString();
        }

        // Links that isExceptionUrl accepts are passed to an external browser through its URI
        // scheme, with the link appended unencoded, and the task is finished. If no app handles
        // that scheme, the exception is ignored and the link stays in deepLink. onCreate continues
        // either way.
        if (deepLink != null && isExceptionUrl(deepLink)) {
            try{
                Uri chromeLink = Uri.parse("googlechrome://navigate?url=" + deepLink);
                Intent intent = new Intent(Intent.ACTION_VIEW,chromeLink);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                finishAffinity();
                startActivity(intent);
            }catch (ActivityNotFoundException ignored){ }
        }

        // Runs the preference migration before anything else reads the permission keys.
        setBackwardCompatibility();

        /*
         * Allow to switch from the release to the beta version just by change de permission name
         */
        final int permissionStatus = ContextCompat.checkSelfPermission(this, "com.burnair.permission.BETA_URL");
        final boolean hasPermission = (permissionStatus == PackageManager.PERMISSION_GRANTED);
        // Overwrites the static URLs in Constants for the whole process. This must happen before
        // any loadUrl or report call reads them.
        if(hasPermission){
            Constants.SITE_URL = "https://www.app-site.example/_BETA/flymap/";
            Constants.REPORT_LOCATION_URL = "https://dev-api.app-api.example";
        }

        // Gives Utils a connectivity manager obtained from this activity's context.
        Utils.setConnectivityManager(this);

        // Created here so onResume has a receiver to register and onPause has one to unregister.
        myLocationReceiver = new MyReceiver();
        setContentView(R.layout.activity_main);
        // Keeps the screen on while the map is shown and asks the system to dismiss a dismissable
        // keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null) {
            km.requestDismissKeyguard(this, null);
        }

        // Above API 26 the activity-level setters are used; on API 26 and below the equivalent
        // window flags are added.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setShowWhenLocked(true);
             setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        checkLiveTrackingOnStart = true;
        // Restores the tracking state from preferences into the static Utils fields. A
        // trackingTypeID of -1 means no type was stored; the other two default to false.
        isLiveTrackingEnabled = Utils.getSharedPreferences(MainActivity.this).getBoolean(Constants.LIVE_TRACKING_KEY, false);
        trackingTypeID = Utils.getSharedPreferences(MainActivity.this).getInt(Constants.LIVE_TRACKING_TYPE_ID_KEY, -1);
        autoDetectionEnabled = Utils.getSharedPreferences(MainActivity.this).getBoolean(Constants.AUTO_DETECTION_KEY, false);
        mView = findViewById(R.id.web_view);
        // Seeds the file-chooser flags from the current grants, so a user who already granted both
        // permissions sees the chooser on the first tap.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            isEnabledPhoto = true;
        }

        // API 33 and above check READ_MEDIA_IMAGES; older levels check WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                isEnabledStorage = true;
            }
        }else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                isEnabledStorage = true;
            }
        }


        mView.setWebViewClient(new WebViewClient() {
            // Non-web URLs are handed to other apps
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                // Tests the whole URL against Patterns.WEB_URL. Values such as "mailto:" or
                // "intent:" links fail to match and are handed to another app.
                Matcher isWebUrl = Patterns.WEB_URL.matcher(request.getUrl().toString());
                if(!isWebUrl.matches()) {
                    try {
                        // Stops the current load before handing the link to another app.
                        mView.stopLoading();
                        Intent intent = Intent.parseUri(request.getUrl().toString(), 0);
                        // Only apps that take links from a browser, never a component the link names
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector stops the link from choosing the
                        // target app itself; only activities that accept BROWSABLE intents can
                        // receive it.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        return true;
                    }catch (Exception e){
                        // A parse failure or a missing handler only shows a toast with the URL and
                        // the error message. Returning true still keeps the WebView from loading
                        // the link.
                        Toast.makeText(MainActivity.this,request.getUrl().toString()+": "+ e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                // Returning false lets the WebView load ordinary web URLs itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The access token is read from the URL both when a page starts and when it
                // finishes, so redirects that change the URL during the load are also seen.
                Utils.setAccessTokenFromSession(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Utils reads the token from the final URL; flushing afterwards writes the session
                // cookies to disk so they survive a restart.
                Utils.setAccessTokenFromSession(url);
                // save cookies inside cookie storage in our filesystem
                cookieManager.flush();
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only raises the shared flag; nothing in this activity clears it.
                Utils.webViewReceivedError = true;
            }
        });

        /*
         * Handles file chooser, geolocation prompts and links opened in a new window
         */
        final Activity mActivity = this;
        mView.setWebChromeClient(new WebChromeClient(){

                                     /*onShowFileChooser is what gets invoked when an <input type="file" />
                                     is clicked on, and this is the handler that starts a new Activity and waits for
                                     the response.*/

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // The chooser opens only when both permissions are known to be granted. Otherwise
                // the missing permissions are requested and false is returned, which tells the
                // WebView no callback will come; the user has to tap the file input again after
                // granting.
                if (isEnabledPhoto && isEnabledStorage) {
                    // Double check that we don't have any existing callbacks
                    if (mFilePathCallback != null) {
                        // The WebView expects every callback to be answered, so an earlier
                        // unanswered one is answered with null before it is replaced.
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = filePath;

                    // Set up gallery intent
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    // Set up camera intent
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    File avatarFile = null;
                    try {
                        // Creates the camera target in the external cache dir. The FileProvider
                        // authority is the package name plus ".provider", which must match the
                        // provider declared in the manifest. On IOException the camera intent gets
                        // no EXTRA_OUTPUT and imageUri stays null.
                        avatarFile = File.createTempFile("appMap_avatar_", ".jpg", mActivity.getExternalCacheDir());
                        imageUri = FileProvider.getUriForFile(mActivity, getApplicationContext().getPackageName() + ".provider", avatarFile);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    } catch (IOException e) {
                        imageUri = null;
                    }
                    Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    getIntent.setType("image/*");

                    // Create the chooser and add the other intents
                    Intent chooserIntent = Intent.createChooser(new Intent(), "Choose Image Source");
                    Intent[] intents = new Intent[]{galleryIntent, cameraIntent, getIntent};
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);

                    // The chosen image comes back in onActivityResult under
                    // FILE_CHOOSER_REQUEST_CODE.
                    startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE);
                    return true;
                }else{
                    // Camera and storage are requested separately with their own codes.
                    // onRequestPermissionsResult sets the matching flag, and after a camera grant
                    // it also asks for storage.
                    if(ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                    }else {
                        isEnabledPhoto = true;
                    }
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        if(ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED){
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, STORAGE_PERMISSION_REQUEST_CODE);
                        }else {
                            isEnabledStorage = true;
                        }
                    }else {
                        if(ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
                        }else {
                            isEnabledStorage = true;
                        }
                    }

                    // Not opening the chooser leaves filePath unanswered; returning false tells
                    // the WebView it will not be called.
                    return false;
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                // With fine location already granted, the origin is allowed and the choice is
                // retained, so the WebView does not ask again for that origin.
                if (checkFineLocationPermission()) {
                            /*
                             * Location permissions
                             * GeoLocation is used by web application
                             */
                    callback.invoke(origin, true, true);
                } else {
                    // Stores the prompt so that onRequestPermissionsResult, or the rationale
                    // dialog's cancel button, can answer it later through sendGeoLocationCallback.
                    mGeoLocationRequestOrigin = origin;
                    mGeoLocationCallback = callback;
                    requestLocationPermission(REQUEST_LOCATION_PERMISSIONS_FOR_TRACKING, false);
                }
            }

            // Open links requested in a new window with an external app
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                try {
                    // The hit-test extra is the link under the user's touch, which is opened in an
                    // external viewer. A null or unhandled link throws and is swallowed with true.
                    // The false return after a successful start means no new WebView window is
                    // created.
                    String data = view.getHitTestResult().getExtra();
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
                }catch (Exception e){
                    return true;
                }
                return false;
            }
        });

        // Exposes WebAppInterface to page scripts as "Android". It calls back into this activity
        // through WebListenerCallback, which is how onLiveTrackingCallback and
        // onLiveTrackingTypeCallback are reached.
        mView.addJavascriptInterface(new WebAppInterface(this), "Android");
        WebSettings webSettings = mView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Window opening from scripts plus multiple-window support is what routes new-window links
        // to onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Geolocation must be enabled here for onGeolocationPermissionsShowPrompt to be called at
        // all.
        webSettings.setGeolocationEnabled(true);
        webSettings.setSaveFormData(true);

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView as well as first-party ones.
        cookieManager.setAcceptThirdPartyCookies(mView,true);

        // Chooses the first page. A push query link is loaded only if it points to the app-cloud
        // host. With no deep link the site URL is loaded. A deep link without "igcviewer" is
        // loaded if it points to the app-cloud host, otherwise the site URL is loaded. A deep link
        // containing "igcviewer" loads nothing here, since it was handed to the browser above.
        if(queryLink != null && isAppCloudUrl(queryLink)){
            mView.loadUrl(queryLink);
            // Cleared so the same push link is not loaded again by a later intent.
            queryLink = null;
        }else if(deepLink == null){
            mView.loadUrl(Constants.SITE_URL);
        }else if(!deepLink.contains("igcviewer")){
            if (isAppCloudUrl(deepLink)) {
                mView.loadUrl(deepLink);
            } else {
                mView.loadUrl(Constants.SITE_URL);
            }
        }
        // Asked last, after the page load has started.
        askNotificationPermission();
    }

    /**
     * Rejects null and any string containing a backslash before parsing. It then requires the
     * https scheme and an exact host match, both case-insensitive. An uppercase "HTTPS" scheme
     * passes; an http link, or a host that only starts with the expected name, fails.
     */
    private boolean isAppCloudUrl(String url) {
        if (url == null || url.indexOf('\\') >= 0) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "www.app-cloud.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Plain substring tests on the whole string, so a match in the path or the query string
     * counts.
     */
    private boolean isExceptionUrl(String url) {
        return url.contains("igcviewer")
                || url.contains("export_igc")
                || url.contains("exportmodules");
    }

    /**
     * Last data URI received. Only a non-null URI replaces it, so it persists across intents.
     */
    private String deepLink = null;
    /**
     * https link built from a push message's "query" extra. It is consumed and cleared once it has
     * been acted on.
     */
    private String queryLink = null;

    @Override
    protected void onNewIntent(Intent intent) {

        // An intent without data keeps the previous deepLink, so the checks below act again on
        // that earlier link.
        String url = intent.getDataString();
        if(url != null){
            deepLink = url;
        }
        Log.d(TAG, "onNewIntent: " + intent);

        // Same browser hand-off as in onCreate, but the activity is not finished here.
        if (deepLink != null && isExceptionUrl(deepLink)) {
            try{
                Uri chromeLink = Uri.parse("googlechrome://navigate?url=" + deepLink);
                Intent intentChrome = new Intent(Intent.ACTION_VIEW,chromeLink);
                intentChrome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentChrome);
            }catch (ActivityNotFoundException ignored){ }
        } else if (deepLink != null && isAppCloudUrl(deepLink)) {
            Log.d(TAG, "onNewIntent: " + deepLink);
            // Only app-cloud https links are loaded into the existing WebView; any other link is
            // ignored.
            mView.loadUrl(deepLink);
        }

        Log.d(TAG, "onNewIntent: " + intent.getAction());
        Log.d(TAG, "onNewIntent: " + intent.getStringExtra("query"));
        Log.d(TAG, "onNewIntent: " + intent.getDataString());
        Log.d(TAG, "onNewIntent: " + intent.getExtras());
        Log.d(TAG, "onNewIntent get: " + getIntent());
        Log.d(TAG, "onNewIntent get: " + getIntent().getDataString());
        Log.d(TAG, "onNewIntent get: " + getIntent().getExtras());
        // Parsed after the deep link, so a push query link loads second and replaces the deep-link
        // page.
        checkFCMMessage(intent);
        if (queryLink != null){
            // A query link that fails the host check is dropped, but it is still cleared.
            if (isAppCloudUrl(queryLink)) {
                mView.loadUrl(queryLink);
            }
            queryLink = null;
        }
        // A landed-notification action sets the shared tracking type to 7009 right away, unless
        // the NOTIFICATION_FROM_XCTRACER extra is true. Unlike onLiveTrackingTypeCallback, this
        // value is not written to preferences.
        if (intent.getExtras() != null && (intent.hasExtra(Constants.LANDED_NOTIFICATION_ACTION_EXTRA_KEY) && intent.getExtras().getBoolean(Constants.LANDED_NOTIFICATION_ACTION_EXTRA_KEY))){
            if(!intent.getExtras().getBoolean(Constants.NOTIFICATION_FROM_XCTRACER_EXTRA_KEY)) {
                trackingTypeID = 7009;
            }
        } else if (intent.getExtras() != null && (intent.hasExtra(Constants.ASK_LANDED_NOTIFICATION_ACTION_EXTRA_KEY) && intent.getExtras().getBoolean(Constants.ASK_LANDED_NOTIFICATION_ACTION_EXTRA_KEY))) {
                // The "ask" variant makes the same change only when the user confirms; the neutral
                // cancel button leaves the tracking type unchanged.
                new AlertDialog.Builder(this)
                                .setMessage(R.string.landed_pushh_notification_title)
                                        .setPositiveButton(R.string.landed_pushh_notification_confirmation, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if(!intent.getExtras().getBoolean(Constants.NOTIFICATION_FROM_XCTRACER_EXTRA_KEY)) {
                                                    trackingTypeID = 7009;
                                                }
                                            }})
                                                .setNeutralButton(android.R.string.cancel, null).show();
        }
        // Every new intent clears all of this app's notifications, not only the one that was
        // tapped.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }
        super.onNewIntent(intent);
    }

    /**
     * Builds queryLink from the "query" extra by prefixing a fixed https origin, so a query of
     * "/path?id=5" becomes that origin followed by "/path?id=5". A missing or empty extra leaves
     * any earlier queryLink unchanged. Callers still check the result with isAppCloudUrl before
     * loading it.
     */
    private void checkFCMMessage(Intent intent) {
        Bundle extra = intent.getExtras();
        Log.d(TAG, "checkFCMMessage extra: " + extra);
        if(extra != null){
            String query = extra.getString("query");
            Log.d(TAG, "checkFCMMessage: "+query );
            if(query != null && !query.isEmpty()){
                queryLink = "https://www.app-cloud.example"+query;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when there is
        // no history left.
        if (mView.canGoBack()) {
            mView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart get: " + getIntent());
        Log.d(TAG, "onStart get: " + getIntent().getDataString());
        Log.d(TAG, "onStart get: " + getIntent().getExtras());

        // Binds on every start; BIND_AUTO_CREATE creates the service if needed. onServiceConnected
        // arrives asynchronously, so mLocationService can still be null right after this call.
        bindService(new Intent(this, LocationUpdatesService.class), mLocationServiceConnection,
                Context.BIND_AUTO_CREATE);
        mView.onResume();
        // resumeTimers affects every WebView in the process; it reverses the pauseTimers call in
        // onStop.
        mView.resumeTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The location receiver is registered only when the app lacks the xtracer tracking
        // permission; onPause unregisters it either way.
        if(!checkXtracerPermission()) {
            LocalBroadcastManager.getInstance(this).registerReceiver(myLocationReceiver,
                    new IntentFilter(LocationUpdatesService.ACTION_BROADCAST));
        }

    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myLocationReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Pauses JavaScript timers and the WebView while the activity is hidden; onStart reverses
        // this.
        mView.pauseTimers();
        mView.onPause();
        // Unbinds only if bound. mLocationService itself is left set; see the field note.
        if (mLocationServiceBound) {
            // Unbind from the service.
            unbindService(mLocationServiceConnection);
            mLocationServiceBound = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "MainActivity is destroying");
        // Releases the service through the reference kept from the last connection, even though it
        // was already unbound in onStop.
        if(mLocationService != null){
            mLocationService.releaseService();
        }

        super.onDestroy();
    }

    /**
     * Returns the current state of the foreground permissions needed.
     */
    private boolean checkFineLocationPermission() {
        return ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkApproxLocationPermission() {
        return ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the current state of the background permissions needed.
     */
    private boolean checkBackgroundLocationPermission() {
        // Below API 29 there is no separate background permission, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q  || ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkXtracerPermission(){
        return ActivityCompat.checkSelfPermission(MainActivity.this,
                Constants.PERMISSION_XTRACER_TRACKING) ==
                PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Adds one bullet line for each active problem (battery optimization, stamina mode, missing
     * background location) and formats the list into the warning string resource. For example,
     * battery optimization on plus missing background location gives two lines. With none active,
     * an empty list is formatted.
     */
    private String getOptimizationsWarningMessage(){
        String message = "";
        if(isBatteryOptimizationEnabled()){
            message+="\n\n- Optimierung der Batterie ausschalten";
        }
        if(isStaminaModeEnabled()){
            message+="\n\n- Deaktivieren Sie den STAMINA-Modus";
        }
        if(!checkBackgroundLocationPermission()){
            message+="\n\n- Standortermittlung \"Immer zulassen\"";
        }

        return getString(R.string.warning_optimizations_enabled, message);
    }

    /**
     * True when the app is not exempt from battery optimization. A missing PowerManager or any
     * exception reports false.
     */
    private boolean isBatteryOptimizationEnabled(){
        boolean hasProblem = false;
        try{
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm!=null && !pm.isIgnoringBatteryOptimizations(getPackageName())){
                hasProblem = true;
            }
        }catch (Exception e){
        }
        return hasProblem;
    }

    /**
     * Opens the system dialog that asks to exempt this package, with the result going to
     * onActivityResult. If no activity handles the intent, it goes straight to the background
     * location step.
     */
    private void disableBatteryOptimisation(){
        try{
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:"+getPackageName()));
            startActivityForResult(intent, REQUEST_DISABLE_BATTERY_OPTIMIZATION);
        }catch (Exception e){
            if(!checkBackgroundLocationPermission()) {
                requestBackgroundLocation();
            }
        }
    }


    /**
     * True only when Build.MANUFACTURER equals the literal exactly (case-sensitive) and the secure
     * setting is above 0. A missing setting reads as 0, and any exception reports false.
     */
    private boolean isStaminaModeEnabled(){
        boolean isEnabled = false;
        try{
            if(android.os.Build.MANUFACTURER.equals("sony") && android.provider.Settings.Secure.getInt(getContentResolver(), "somc.stamina_mode", 0) > 0){
                isEnabled = true;
            }

        }catch (Exception e){
        }
        return isEnabled;
    }


    /**
     * Shows the combined warning; the positive button opens this app's system settings page.
     */
    private void showStaminaModeEnabledWarning(){
        new AlertDialog.Builder(this).setMessage(getOptimizationsWarningMessage())
                .setPositiveButton("Einstellungen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToSettings();
                    }
                })
                .setNegativeButton("Schliessen", null).show();
    }


    /**
     * The first confirmation saves BACKGROUND_LOCATION_REQUESTED_KEY and shows the runtime
     * request. Because the flag is saved first, every later confirmation opens the app settings
     * page instead of requesting again.
     */
    private void requestBackgroundLocation() {
        new AlertDialog.Builder(this).setMessage(getOptimizationsWarningMessage())
                .setPositiveButton("Einstellungen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        final SharedPreferences sharedPref = Utils.getSharedPreferences(MainActivity.this);
                        if (sharedPref.getBoolean(Constants.BACKGROUND_LOCATION_REQUESTED_KEY, false)) {
                            //Take the user to application settings
                            goToSettings();
                        } else {
                            sharedPref.edit().putBoolean(Constants.BACKGROUND_LOCATION_REQUESTED_KEY, true).apply();

                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    REQUEST_BACKGROUND_LOCATION_PERMISSIONS_FOR_TRACKING);
                        }
                    }
                })
                .setNegativeButton("Schliessen", null).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the battery screen: if neither battery optimization nor stamina mode is
        // still active, background location is requested if missing; otherwise the warning is
        // shown again.
        if(requestCode == REQUEST_DISABLE_BATTERY_OPTIMIZATION){
            if(!isBatteryOptimizationEnabled() && !isStaminaModeEnabled()){
                if(!checkBackgroundLocationPermission()) {
                    requestBackgroundLocation();
                }
            }else{
                new AlertDialog.Builder(this).setMessage(getOptimizationsWarningMessage())
                        .setPositiveButton("Einstellungen", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goToSettings();
                            }
                        })
                        .setNegativeButton("Schliessen", null)
                        .show();
            }
        }
        // Turns the chooser result into the answer for the pending WebView callback.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // Check that we're actually expecting a result
            if (mFilePathCallback == null) {
                return;
            }

            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // The camera file URI is used first. A returned intent with a data string replaces
                // it, so a gallery or picker selection wins over the camera target.
                if (imageUri != null) {
                    results = new Uri[]{imageUri};
                    imageUri = null;
                }

                if (data != null) {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // Answers the callback once and clears it so the next file input starts fresh.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    private void goToSettings() {
        // Opens this package's app-details settings page; FLAG_ACTIVITY_NEW_TASK opens it in its
        // own task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Requests the location permissions, showing a rationale first if needed.
     */
    private void requestLocationPermission(final int requestCode, boolean explained) {
        // With explained false and no rationale due, permissions are requested directly. Passing
        // explained as true forces the rationale dialog, as onRequestPermissionsResult does when
        // only approximate location was granted.
        if (!explained && !shouldProvideFineLocationRationale()) {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            Log.i(TAG, "Requesting permission");

            runLocationPermissionRequest(requestCode);
        } else {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            // The dialog cannot be dismissed, so one of its two buttons always runs. OK requests
            // again, and Cancel denies the stored geolocation prompt.
            new AlertDialog.Builder(this).setMessage(R.string.precise_location_permission_rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runLocationPermissionRequest(requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendGeoLocationCallback(false);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void runLocationPermissionRequest(final int requestCode) {
        // When coarse is already granted only fine is requested, so index 0 of the result is fine
        // location. Otherwise both are requested, with fine at index 0 and coarse at index 1.
        if (checkApproxLocationPermission()) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    requestCode);
        } else {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    requestCode);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        // Decodes the location result by index, following the order set in
        // runLocationPermissionRequest.
        if (requestCode == REQUEST_LOCATION_PERMISSIONS_FOR_TRACKING) {
            // An interrupted request gives empty arrays; the waiting web prompt is denied.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
                sendGeoLocationCallback(false);

            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                sendGeoLocationCallback(true);

                // After granting, tracking starts only if the service is connected and live
                // tracking was already enabled. The prompts follow in order: battery optimization
                // first, then stamina, then background location.
                if(mLocationService != null) {
                    if (isLiveTrackingEnabled) {
                        mLocationService.requestLocationUpdates();
                        /*
                         * Show battery optimization warning message if the following are enabled:
                         *  - Battery Optimization or STAMINA
                         * After the first warning, the background permission dialog will be shown
                         */

                        if (isBatteryOptimizationEnabled()) {
                            disableBatteryOptimisation();
                        } else if (isStaminaModeEnabled()) {
                            showStaminaModeEnabledWarning();
                        } else if (!checkBackgroundLocationPermission()) {
                            requestBackgroundLocation();
                        }
                    }
                }
            } else if(grantResults.length > 1) {
                final boolean permissionGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if(permissionGranted){
                    requestLocationPermission(REQUEST_LOCATION_PERMISSIONS_FOR_TRACKING, true);
                } else {
                    sendGeoLocationCallback(false);
                }

            } else{
                // Fine location was denied on its own, so the prompt is denied.
                sendGeoLocationCallback(false);
            }
        } else if (requestCode == CAMERA_PERMISSION_REQUEST_CODE ) {
            // After a camera grant, storage is requested right away if still missing, so one
            // file-input tap can collect both grants.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isEnabledPhoto = true;
                if(!isEnabledStorage) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                                    STORAGE_PERMISSION_REQUEST_CODE);
                        }
                    } else {
                        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    STORAGE_PERMISSION_REQUEST_CODE);
                        }
                    }
                }
            }
        } else if (requestCode == STORAGE_PERMISSION_REQUEST_CODE ) {
            // A denial leaves the flag false, so the next file input asks again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isEnabledStorage = true;
            }
        } else {
            // Unmatched codes, including the background location request, go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean shouldProvideFineLocationRationale() {
        // True when the system suggests showing a rationale, which usually follows an earlier
        // denial without "don't ask again".
        return ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Created in onCreate and registered or unregistered with LocalBroadcastManager as the
     * activity resumes and pauses.
     */
    private MyReceiver myLocationReceiver;

    // Listener for changes in live tracking state (enabled/disabled).
    @Override
    public void onLiveTrackingCallback(boolean value) {
        Log.i(TAG, "onLiveTrackingCallback: " + value);
        if (mLocationService != null) {
            if (value) {
                if (checkFineLocationPermission() && !isLiveTrackingEnabled) {
                    mLocationService.requestLocationUpdates();
                    /*
                     * Show battery optimization warning message if the following are enabled:
                     *  - Battery Optimization or STAMINA
                     * After the first warning, the background permission dialog will be shown
                     */
                    if(isBatteryOptimizationEnabled()){
                        disableBatteryOptimisation();
                    }else if(isStaminaModeEnabled()){
                        showStaminaModeEnabledWarning();
                    }else if(!checkBackgroundLocationPermission()) {
                        requestBackgroundLocation();
                    }
                }
            } else {
                if (isLiveTrackingEnabled) {
                    mLocationService.removeLocationUpdates();
                    Utils.timeLastSendToServer = -1;
                    // The size check holds the queue lock, but sending and clearing happen later
                    // in the UI-thread runnable.
                    synchronized (mainQueue) {
                        if (mainQueue.size() > 0) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Utils.sendLocationsToWeb(MainActivity.this, mainQueue);
                                    mainQueue.clear();
                                }
                            });
                        }
                    }
                }
            }
        }
        isLiveTrackingEnabled = value;
        Utils.getSharedPreferences(this).edit().putBoolean(Constants.LIVE_TRACKING_KEY, value).apply();
    }

    // Listener for changes in live tracking on type of tracking.
    @Override
    public void onLiveTrackingTypeCallback(String value) {
        // A value that is not an integer becomes -1. The auto-detection constant is stored as type
        // 7001 with autoDetectionEnabled set to true; any other value turns auto-detection off.
        // Both values are persisted.
        Log.i(TAG, "onLiveTrackingTypeCallback: " + value);
        try {
            trackingTypeID = Integer.parseInt(value);
        } catch (Exception e) {

            trackingTypeID = -1;
        }

        if (trackingTypeID == Constants.AUTO_DETECTION_LIVE_TRACKING_TYPE) {
            trackingTypeID = 7001;
            autoDetectionEnabled = true;
        } else {
            autoDetectionEnabled = false;
        }

        Utils.getSharedPreferences(MainActivity.this).edit().putBoolean(Constants.AUTO_DETECTION_KEY, autoDetectionEnabled).apply();
        Utils.getSharedPreferences(MainActivity.this).edit().putInt(Constants.LIVE_TRACKING_TYPE_ID_KEY, trackingTypeID).apply();
    }

    /**
     * Answers the stored web prompt with the same value for both allow and retain. It does nothing
     * if no prompt was stored. The stored fields are not cleared, so a later call answers the last
     * stored prompt again.
     */
    private void sendGeoLocationCallback(boolean value) {
        if (mGeoLocationCallback != null && mGeoLocationRequestOrigin != null) {
            mGeoLocationCallback.invoke(mGeoLocationRequestOrigin, value, value);
        }
    }

    /**
     * Carries the old bluetooth location flag over to the permissions key.
     */
    private void setBackwardCompatibility(){
        // One-time migration: the old flag is copied into the new key only when the new key is
        // absent, so later launches leave the stored value alone.
        final boolean locationForBluetoothRequested = Utils.getSharedPreferences(this).getBoolean(Constants.LOCATION_FOR_BLUETOOTH_REQUESTED_KEY, false);
        if(!Utils.getSharedPreferences(this).contains(Constants.PERMISSIONS_FOR_BLUETOOTH_REQUESTED_KEY)){
            Utils.getSharedPreferences(this).edit().putBoolean(Constants.PERMISSIONS_FOR_BLUETOOTH_REQUESTED_KEY, locationForBluetoothRequested).apply();
        }
    }



    // The result of the notification permission request is not used.
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

    /**
     * Requests the notification permission only on API 33 and above, when it is not yet granted
     * and no rationale is due; otherwise it does nothing. The launcher is registered in a field
     * initializer, because registration has to happen before the activity reaches STARTED.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // Directly ask for the permission
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }
}
