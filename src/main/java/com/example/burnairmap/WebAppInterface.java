package com.example.burnairmap;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * JavaScript bridge added to the web view as "Android": the page switches live tracking on or off
 * and sets the tracking type through it.
 */
public class WebAppInterface {

    public interface WebListenerCallback {
        void onLiveTrackingCallback(boolean value);

        void onLiveTrackingTypeCallback(String value);
    }

    private final WebListenerCallback callback;
    // The page calls in on the WebView's own thread; the callbacks run on the main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebAppInterface(WebListenerCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void setLiveTracking(boolean value) {
        mainHandler.post(() -> callback.onLiveTrackingCallback(value));
    }

    @JavascriptInterface
    public void setLiveTrackingType(String value) {
        mainHandler.post(() -> callback.onLiveTrackingTypeCallback(value));
    }
}
