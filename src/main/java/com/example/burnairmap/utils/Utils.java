/*
 * Sends live-tracking locations to a server, keeps them queued while the network is down, and
 * detects take-off and landing from the stream of fixes. A device Location becomes a
 * BurnAirLocation and then a JSONObject through burnAirLocationToJSON. sendLocationToWeb either
 * posts it in spaced batches from mainQueue or parks it in backupQueue when there is no
 * connection. A ConnectivityManager callback, registered by setConnectivityManager, moves
 * mainQueue into backupQueue on loss and, on availability, starts a chain of threads that drains
 * backupQueue batch by batch. The access token read from WebView cookies gates sendLocationToWeb
 * and triggers push-token registration or removal, and every field is static, so all callers share
 * this state.
 */
package com.example.burnairmap.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.example.burnairmap.DeviceType;
import com.example.burnairmap.MainActivity;
import com.example.burnairmap.R;
import com.example.burnairmap.models.BurnAirLocation;
import com.example.burnairmap.service.fcm.FcmKt;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Utils {

    public final static String TAG = Utils.class.getSimpleName();
    /**
     * Created on first use by getApiService and reused by every location post and token call.
     */
    private static ApiService apiService;
    /**
     * Last instance fetched by getSharedPreferences; returned unchanged when that method gets a
     * null context.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * Blank means no session token, and sendLocationToWeb drops every fix while it is blank; only
     * setAccessTokenFromSession changes it here.
     */
    public static String accessToken = "";
    public static boolean isLiveTrackingEnabled = false;
    /**
     * Type attached to each fix by convertDeviceLocationToBurnAirLocation;
     * checkAutoDetectionFromLiveTracking switches it to 1001 or 7001 and persists it.
     */
    public static int trackingTypeID = 0;
    /**
     * Together with previousAltitudeTime, the last altitude used to derive vertical speed; -1 in
     * the time field means no earlier reading exists yet.
     */
    private static float previousAltitude = -1;
    private static long previousAltitudeTime = -1;
    private static MediaPlayer mediaPlayer;

    /**
     * Fixes waiting for the next batched live post, accessed under the list's own lock; onLost
     * moves its content to backupQueue and removeSentLocations prunes it after a post.
     */
    public static final ArrayList<JSONObject> mainQueue = new ArrayList<>();
    /**
     * Holds fixes that could not go out live: added directly when sendLocationToWeb or
     * sendLocationsToWeb finds no network, and from mainQueue in onLost. Only the onAvailable
     * drain sends it, and callers synchronize on the list itself.
     */
    private static final ArrayList<JSONObject> backupQueue = new ArrayList<>();
    /**
     * Send state of mainQueue: -1 means a post may start at once (initially and after any
     * failure), 0 means a post is in flight so new fixes only queue, and a positive value is the
     * wall-clock millis of the last successful post, after which the next post waits at least 10
     * seconds.
     */
    public static long timeLastSendToServer = -1;

    /**
     * Turns on checkAutoDetectionFromLiveTracking for mobile fixes; while false, sendLocationToWeb
     * keeps both detectors reset.
     */
    public static boolean autoDetectionEnabled = false;
    /**
     * Altitudes collected while speed stays in the landing band; the slow stack spans the whole
     * band, the fast stack only an unbroken run in its slower part.
     */
    private static List<Double> autoLandSlowDetectionAltitudeStack = new ArrayList<>();
    private static List<Double> autoLandFastDetectionAltitudeStack = new ArrayList<>();
    /**
     * Counts of fixes in the take-off band; the fast counter only counts consecutive fixes at or
     * above the fast minimum.
     */
    private static int autoTakeOffSlowDetectionCounter = 0;
    private static int autoTakeOffFastDetectionCounter = 0;

    /**
     * Not set in this class; together with networkWasLost it decides whether onAvailable reloads
     * the map.
     */
    public static boolean webViewReceivedError = false;
    /**
     * Nothing here sets it back to false, so after the first loss onAvailable no longer reloads
     * the map.
     */
    private static boolean networkWasLost = false;
    private static ConnectivityManager connectivityManager;
    /**
     * Registered as the default-network callback in setConnectivityManager; its methods run off
     * the main thread, which is why the reload is posted to the main looper.
     */
    private static final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback(){
        @Override
        public void onAvailable(Network network){
            // If probing opened the map url - reload it (internet was not available before opening the app)
            // If the user works and activity does not restart when starting, then there is no reason to restart the map (the user can lose data)
            if (webViewReceivedError && !networkWasLost){
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.mView.reload();
                    }
                });
            }
            // The lock is held through the first drain round; later rounds take it again on their
            // own threads and wait while this block runs.
            synchronized (backupQueue) {
                Log.d(TAG, "onNetworkAvailable: backupQueue size is: " + backupQueue.size());
                Log.d(TAG, "onNetworkAvailable: backupQueueProcessNumber is: " + backupQueueProcessNumber);
                if (backupQueue.size() > 0) {
                    // A non-zero backupQueueProcessNumber means a drain is already running, so a
                    // second onAvailable does not start another one. The drain resets it to 0.
                    if (backupQueueProcessNumber > 0) return;
                    ++backupQueueProcessNumber;

                    // send locations from backupQueue
                    sendLocationsFromBackupQueue();
                }
                Log.d(TAG, "onNetworkAvailable: backupQueue is unlocked ");
            }
        }

        @Override
        public void onLost(Network network){
            // Unsent live entries move to backupQueue so the next onAvailable drain delivers them.
            // A drain that is still running ends by itself once it finds no network, and clears
            // the drain counter then.
            networkWasLost = true;

            // Both locks are held during the move, so an entry is never visible in neither queue
            // to a drain or a send running at the same time.
            synchronized (mainQueue){
                Log.d(TAG, "onNetworkLost: Fill backupQueue with: " + mainQueue.size());
                if(mainQueue.size() > 0) {
                    synchronized (backupQueue) {
                        backupQueue.addAll(mainQueue);
                    }
                    mainQueue.clear();
                }
            }
        }
    };

    /**
     * Caches the ConnectivityManager when given a context; with a null context it falls back to
     * the cached one, and with none cached it reports no network.
     */
    private static boolean isNetworkAvailable(Context applicationContext) {
        if(applicationContext != null && connectivityManager == null)
            connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            isAvailable = networkInfo != null && networkInfo.isConnected();
        }
        return isAvailable;
    }

    /**
     * Must run before any drain: it caches the manager that sendLocationsFromBackupQueue queries
     * with a null context, and registers networkCallback, without which onAvailable and onLost
     * never fire.
     */
    public static void setConnectivityManager(Context applicationContext){
        connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null)
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    private static ApiService getApiService(){
        if (apiService == null)
            apiService = new ApiService();
        return apiService;
    }

    /**
     * Reads the cookies for url and, if any exist, compares the access token found there with
     * accessToken. A new non-empty token is stored and the device's FCM token is registered with
     * the server; a missing token triggers removal of the FCM token, and accessToken is cleared
     * only once that request ends. With no cookies at all nothing changes.
     */
    public static void setAccessTokenFromSession(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null && cookies.trim().length() > 1) {
            String foundToken = "";
            cookies = cookies.trim();
            String[] data = cookies.split(";");
            // Takes the first semicolon-separated segment whose text contains ACCESS_TOKEN_KEY
            // anywhere and keeps what follows its first '='. Example: for "a=1; <key>=xyz" the
            // second segment matches and yields "xyz".
            for (String str : data) {
                if (str.contains(Constants.ACCESS_TOKEN_KEY)) {
                    foundToken = str.substring(str.indexOf("=") + 1).trim();
                    break;
                }
            }

            String finalFoundToken = foundToken;
            Handler postHandler = new Handler(Looper.getMainLooper());
            // Comparing and writing accessToken run on the main looper, so calls from other
            // threads are serialized there.
            postHandler.post(() -> {
                if (!finalFoundToken.isEmpty()){
                    // An unchanged token does not register again.
                    if (!accessToken.equals(finalFoundToken)) {
                        // register token
                        accessToken = finalFoundToken;
                        // accessToken is set before registering, so a failed registration is not
                        // repeated on a later call with the same token.
                        try {
                            FcmKt.listenTokenUpdate(s -> {
                                Log.d("FCM", "Token received");
                                JsonObject object = new JsonObject();
                                // The body pairs the FCM token with a fixed src value; the
                                // server's answer is ignored in both callbacks.
                                object.addProperty("token", s);
                                object.addProperty("src", "ba");
                                getApiService().registerToken(object, new Callback<JsonObject>() {

                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                    }

                                });
                                return null;

                            }, error -> {
                                Log.d("FCM", "Error: " + error.getMessage());
                                return null;

                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // remove token
                    try {
                        // Runs on every call that finds cookies but no token, even when
                        // accessToken is already empty.
                        FcmKt.listenTokenUpdate(s -> {
                            Log.d("FCM", "Token received");
                            getApiService().removeToken(s, new Callback<JsonObject>() {
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                    // Clearing waits for removeToken to finish, so fixes keep
                                    // being sent with the old token until then; if
                                    // listenTokenUpdate reports an error instead, accessToken
                                    // keeps its old value.
                                    accessToken = finalFoundToken;
                                }

                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {
                                    accessToken = finalFoundToken;
                                }
                            });
                            return null;

                        }, error -> {
                            Log.d("FCM", "Error: " + error.getMessage());
                            return null;

                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If listenTokenUpdate throws at once, the token is cleared right away.
                        accessToken = finalFoundToken;
                    }

                }

            });

        }
    }

    /**
     * Refreshes the cached instance whenever a context is given; a null context returns the cached
     * one, which is null if no context was ever passed.
     */
    public static SharedPreferences getSharedPreferences(Context applicationContext) {
        if(applicationContext != null)
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPreferences;
    }

    //DOKU:
    // Scenario:
    // 1. Wir bewegen uns innerhalb eines Gebietes wo wir Empfang haben. - Daten werden direkt
    //    gesendet.
    // 2. Wir bewegen uns innerhalb eines Gebietes wo wir kein Empfang haben. - Die Daten werden
    //    direkt im "backupQueue" gespeichert und erst als das Netzwerk wieder verfügbar wird
    //    (in onNetworkAvailable), wird versucht die Daten zum Server zu schicken.
    // 3. Beim starten der App ist ein Netzwerk nicht verfügbar, aber nach einiger Zeit steht ein
    //    Netzwerk zur Verfügung - hier wird auch versucht Daten zum Server zu schicken (nach Zugriff
    //    auf onNetworkAvailable oder sobald man das erste Location entgegennimmt und das Netzwerk
    //    zu diesem Zeitpunkt verfügbar ist.)
    public static void sendLocationToWeb(Context applicationContext, BurnAirLocation loc) {
        // Fixes are dropped, not queued, when there is no token, no location, or a type of 0 or
        // below.
        if (accessToken == null || "".equalsIgnoreCase(accessToken.trim()) || loc == null || loc.getTypeID() <= 0)
            return;
        Log.d(TAG, "sendLocationToWeb, deviceID: " + loc.getDeviceId() + ", typeID: " + loc.getTypeID());

        JSONObject obj;
        try {
            obj = burnAirLocationToJSON(loc);

            // if LTT mobile and in active tracking
            if (loc.getDeviceType() == DeviceType.MOBILE) {
                // Detect land or take-off, if enabled
                if (autoDetectionEnabled) {
                    // Only mobile fixes feed detection; a type change it makes shows up from the
                    // next converted fix, since obj was already built with the old type.
                    checkAutoDetectionFromLiveTracking(applicationContext, obj);
                } else {
                    // Disabled detection keeps the detectors empty, so enabling it later starts
                    // from scratch.
                    autoLandSlowDetectionAltitudeStack = new ArrayList<>();
                    autoLandFastDetectionAltitudeStack = new ArrayList<>();
                    autoTakeOffSlowDetectionCounter = 0;
                    autoTakeOffFastDetectionCounter = 0;
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            return;
        }

        // The network is checked for each fix: online fixes go through mainQueue, offline ones
        // straight to backupQueue.
        if(isNetworkAvailable(applicationContext)) {
            synchronized (mainQueue){
                mainQueue.add(obj);
            }

            // Example: last success at 100000 ms and now 109200 ms, differenceInSeconds rounds 9.2
            // s up to 10 and the post goes ahead; at 108500 ms it gives 9 and the fix only waits
            // in mainQueue. Setting 0 before posting blocks overlapping posts until a callback
            // sets the field again.
            if (timeLastSendToServer == -1 || (timeLastSendToServer > 0 && differenceInSeconds(timeLastSendToServer) >= 10)) {
                // if 10 seconds at least have not been elapsed from the previous successful sending to server, we skip the call
                timeLastSendToServer = 0;

                JsonArray toSend;
                List<JSONObject> sent;
                synchronized (mainQueue){
                    try {
                        // At most 999 entries are sent, taken from the head (oldest first). On
                        // success just these are removed, so entries added while the request was
                        // in flight stay queued.
                        if(mainQueue.size() > Constants.LOCATIONS_BATCH_SIZE){
                            toSend = new JsonArray();
                            for(int i = 0; i < Constants.LOCATIONS_BATCH_SIZE; i++)
                                toSend.add(JsonParser.parseString(mainQueue.get(i).toString()));
                        }
                        else
                            toSend = (JsonArray) JsonParser.parseString(new JSONArray(mainQueue).toString());
                    } catch (Exception e){
                        // If serialization fails the whole mainQueue is dropped and the send state
                        // reopened, so the same failing entry is not encoded on every later fix.
                        Log.d(TAG, e.getMessage());
                        mainQueue.clear();
                        timeLastSendToServer = -1;
                        return;
                    }
                    // Captures the exact objects being posted, from the same head range as toSend,
                    // while the lock still prevents changes to that range.
                    sent = new ArrayList<>(mainQueue.subList(0, toSend.size()));
                }

                if(toSend == null || toSend.size() <= 0) {
                    timeLastSendToServer = -1;
                    return;
                }

                Log.d(TAG, "Try to Send: " + toSend.size() + " locations");

                JsonArray arrayToSend = toSend;
                getApiService().postLocations(toSend, new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // On success only the posted snapshot leaves the queues, and the timestamp
                        // starts the 10-second spacing.
                        if (response.isSuccessful() && response.errorBody() == null) {
                            removeSentLocations(sent);
                            timeLastSendToServer = System.currentTimeMillis();
                            Log.d(TAG, arrayToSend.size() + " Locations SEND");
                        } else {
                            // Bad Request - Json malformed - clear Data from Queue
                            if(response.code() == 400) {
                                // A 400 also drops the snapshot so that payload is not posted
                                // again; any other error status keeps the entries in mainQueue for
                                // the next post.
                                removeSentLocations(sent);
                            }
                            timeLastSendToServer = -1;
                            try {
                                Log.d(TAG, "onResponse: Locations NOT send: " + response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A transport failure keeps every entry queued and reopens the send state,
                        // so the next fix retries the whole head batch.
                        timeLastSendToServer = -1;
                        Log.d(TAG, "onFailure: Locations NOT send: " + t.getMessage());
                    }
                });
            }
        } else {
            // Offline fixes bypass mainQueue and wait for onAvailable; nothing here sends them
            // while the connection stays down.
            synchronized (backupQueue){
                backupQueue.add(obj);
                Log.d(TAG, "No internet. Add to backupQueue. Total: " + backupQueue.size());
            }
        }
    }

    /**
     * Posts a given list in one request, outside mainQueue and without the 10-second spacing or a
     * batch-size split. When online, a failed or rejected post is only logged and this method
     * keeps no copy; when offline, the whole list joins backupQueue for the next drain. An empty
     * list, or one that fails to serialize, returns without doing anything.
     */
    public static void sendLocationsToWeb(Context applicationContext, ArrayList<JSONObject> jsonObjectsList){
        JsonArray toSend;
        try {
            toSend = (JsonArray) JsonParser.parseString(new JSONArray(jsonObjectsList).toString());
        } catch (Exception e){
            Log.d(TAG, e.getMessage());
            return;
        }

        if(toSend == null || toSend.size() <= 0) {
            return;
        }

        if(isNetworkAvailable(applicationContext)){
            JsonArray arrayToSend = toSend;
            getApiService().postLocations(toSend, new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response.isSuccessful() && response.errorBody() == null) {
                        Log.d(TAG, arrayToSend.size() + " Locations AFTER STOP TRACKING SEND");
                    } else {
                        try {
                            Log.d(TAG, "onResponse: " + arrayToSend.size() + " Locations AFTER STOP TRACKING NOT SEND: " + response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.d(TAG, "onFailure: " + arrayToSend.size() + " Locations AFTER STOP TRACKING NOT SEND: " + t.getMessage());
                }
            });
        } else {
            synchronized (backupQueue){
                backupQueue.addAll(jsonObjectsList);
                Log.d(TAG, "No internet. Fill backupQueue with: " + jsonObjectsList.size() + " AFTER STOP TRACKING");
            }
        }

    }

    private static boolean isBackupQueueProcessStarted = false;
    /**
     * Nonzero while a backupQueue drain is running; onAvailable sets it to 1 and starts no second
     * drain until it is 0 again. Each onResponse adds one before the next round, and it is reset
     * to 0 when the queue is empty, when no network is found, and after a serialization problem.
     */
    private static int backupQueueProcessNumber = 0;
    //DOKU: In diesem Fall funktioniert die Methode recursive.
    private static void sendLocationsFromBackupQueue() {
        //"backupQueueProcessNumber" wird um eins erhöht wenn diese Methode von "onNetworkAvailable" erfolgreich aufgerufen wurde.
        Log.d(TAG, "backupQueueProcessNumber - " + backupQueueProcessNumber);
        // Each round sends at most one batch and then, from the post callback, starts a new thread
        // that takes the backupQueue lock and calls this method again, so the queue drains round
        // by round until it is empty or the network is gone. Every caller holds the backupQueue
        // lock around the call.
        Log.d(TAG, "sendLocationsFromBackupQueue Size: " + backupQueue.size());

        if(backupQueue.size() <= 0){
            backupQueueProcessNumber = 0;
            isBackupQueueProcessStarted = false;
            return;
        }

        // Passing null relies on the ConnectivityManager cached by setConnectivityManager or an
        // earlier call; if none is cached this reports no network and the drain stops.
        if(!isNetworkAvailable(null)) {
            backupQueueProcessNumber = 0;
            isBackupQueueProcessStarted = false;
            return;
        }

        JsonArray toSend = null;
        try {
            if(backupQueue.size() > Constants.LOCATIONS_BATCH_SIZE) {
                toSend = new JsonArray();
                // Above 999 entries, the newest 999 are sent in reverse order (newest first).
                // On success just those are removed, wherever they then stand. For
                // example, with 1500 entries, indices 1499 down to 501 are sent and 0..500 remain.
                for(int i = (backupQueue.size() - 1); i > (backupQueue.size() - (Constants.LOCATIONS_BATCH_SIZE + 1)); i--)
                    toSend.add(JsonParser.parseString(backupQueue.get(i).toString()));
            }
            else
                toSend = (JsonArray) JsonParser.parseString(new JSONArray(backupQueue).toString());
        } catch (Exception e){
            Log.d(TAG, e.getMessage());
            backupQueueProcessNumber = 0;

            // When serialization fails, the newest batch-size entries (the ones this round tried
            // to encode) are removed without being sent, and a new thread starts the next round on
            // what remains.
            sublistOrClearBackupQueue(Constants.LOCATIONS_BATCH_SIZE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (backupQueue) {
                        sendLocationsFromBackupQueue();
                    }
                    Log.d(TAG, "backupQueue is unlocked ");
                }
            }).start();
            return;
        }

        // An empty result also discards the encoded range and continues in a new round, as in the
        // catch branch above.
        if(toSend == null || toSend.size() <= 0) {
            backupQueueProcessNumber = 0;
            sublistOrClearBackupQueue(Constants.LOCATIONS_BATCH_SIZE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (backupQueue) {
                        sendLocationsFromBackupQueue();
                    }
                    Log.d(TAG, "backupQueue is unlocked ");
                }
            }).start();
            return;
        }

        if(isNetworkAvailable(null)){
            JsonArray arrayToSend = toSend;
            // The snapshot covers the same newest entries that toSend holds newest first, in queue
            // order; Math.max keeps the start at 0 for a short queue. Example: with 5 entries and
            // a batch of 3, toSend holds indices 4, 3, 2 and the snapshot indices 2 to 4.
            List<JSONObject> sent = new ArrayList<>(backupQueue.subList(Math.max(0, backupQueue.size() - Constants.LOCATIONS_BATCH_SIZE), backupQueue.size()));
            getApiService().postLocations(toSend, new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response.isSuccessful() && response.errorBody() == null) {
                        Log.d(TAG, arrayToSend.size() + " Locations FROM BACKUP ARE SEND");
                        removeSentLocations(sent);
                    } else {
                        try {
                            Log.d(TAG, "onResponse: " + arrayToSend.size() + " Locations FROM BACKUP ARE NOT SEND: " + response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Bad Request - Json malformed - clear Data from Queue
                        if(response.code() == 400) {
                            removeSentLocations(sent);
                        }
                    }
                    isBackupQueueProcessStarted = false;

                    // The next round runs on a new thread that must acquire the backupQueue lock,
                    // so it waits while onAvailable or onLost hold it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (backupQueue) {
                                backupQueueProcessNumber = backupQueueProcessNumber + 1;
                                sendLocationsFromBackupQueue();
                            }
                            Log.d(TAG, "backupQueue is unlocked ");
                        }
                    }).start();
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.d(TAG, "onResponse: " + arrayToSend.size() + " Locations FROM BACKUP ARE NOT SEND: " + t.getMessage());
                    isBackupQueueProcessStarted = false;
                    // After a transport failure nothing is removed, so the new round posts the
                    // same newest entries again as long as the network check still passes.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (backupQueue) {
                                sendLocationsFromBackupQueue();
                            }
                            Log.d(TAG, "backupQueue is unlocked ");
                        }
                    }).start();
                }
            });
        } else {
            // Reached only when the network vanished between the two checks; the drain ends and a
            // later onAvailable must start it again.
            backupQueueProcessNumber = 0;
            isBackupQueueProcessStarted = false;
            return;
        }
        isBackupQueueProcessStarted = false;
    }

    /**
     * Removes the entries of a post from both queues, since onLost may have moved them to
     * backupQueue while the post was in flight. Entries added since stay queued.
     */
    private static void removeSentLocations(List<JSONObject> sent){
        // The two locks are taken one after the other, not nested, so this never holds backupQueue
        // while waiting for mainQueue.
        synchronized (mainQueue){
            mainQueue.removeAll(sent);
        }
        synchronized (backupQueue){
            backupQueue.removeAll(sent);
        }
    }

    /**
     * Drops the newest size entries from the tail, or everything when the queue holds no more than
     * size. Example: 10 entries with size 4 removes indices 6 to 9 and leaves 0 to 5. Callers hold
     * the backupQueue lock.
     */
    private static void sublistOrClearBackupQueue(int size){
        if(backupQueue.size() > size){
            backupQueue.subList(backupQueue.size() - size, backupQueue.size()).clear();
        }
        else {
            backupQueue.clear();
        }
    }

    /**
     * Rounds elapsed time up to whole seconds, so 9001 ms already counts as 10 s; a timestamp in
     * the future yields zero or a negative number.
     */
    private static long differenceInSeconds(long timeMillis) {
        long diff = System.currentTimeMillis() - timeMillis;
        float seconds = diff / 1000F;
        long roundedSeconds = (long) (Math.ceil(seconds));
        Log.d(TAG, "differenceInSeconds: " + roundedSeconds);
        return roundedSeconds;
    }

    /**
     * Stamps the fix with the current wall-clock time and the current static trackingTypeID; the
     * optional fields keep their has-flags so burnAirLocationToJSON can leave out missing values.
     */
    public static BurnAirLocation convertDeviceLocationToBurnAirLocation(Location loc) {
        return new BurnAirLocation(
                System.currentTimeMillis(),
                loc.getTime(),
                trackingTypeID,
                loc.getLatitude(),
                loc.getLongitude(),
                loc.hasAccuracy(),
                loc.getAccuracy(),
                loc.hasBearing(),
                loc.getBearing(),
                loc.hasSpeed(),
                loc.getSpeed(),
                loc.hasVerticalAccuracy(),
                loc.getVerticalAccuracyMeters(),
                loc.hasAltitude(),
                loc.getAltitude()
        );
    }

    public static JSONObject burnAirLocationToJSON(BurnAirLocation loc) throws JSONException {
        JSONObject obj = new JSONObject();
        // Epoch milliseconds are truncated to whole seconds, e.g. 12345678 ms becomes 12345.
        obj.put("epoch", TimeUnit.MILLISECONDS.toSeconds(loc.getEpoch()));
        float verticalSpeed = 0;
        if (loc.getDeviceId() != null) {
            obj.put("deviceId", loc.getDeviceId());
        }
        obj.put("typeId", loc.getTypeID());
        // Rounds to 5 decimals.
        obj.putOpt("lat", Math.round(loc.getLatitude() * 100_000.0) / 100_000.0);
        // Example: 47.1234567 scales to 4712345.67, rounds to 4712346 and divides back to
        // 47.12346.
        obj.putOpt("lng", Math.round(loc.getLongitude() * 100_000.0) / 100_000.0);
        // Accuracy and bearing are sent as whole numbers, and only when the location reports them
        // and the rounded value is not negative.
        if (loc.hasAccuracy() && Math.round(loc.getAccuracy()) >= 0) {
            obj.put("hAccuracy", Math.round(loc.getAccuracy()));
        }
        if (loc.hasBearing() && Math.round(loc.getBearing()) >= 0) {
            obj.put("heading", Math.round(loc.getBearing()));
        }
        if (loc.hasHSpeed() && loc.getHSpeed() >= 0) {
            // Speed in m/s becomes km/h with one decimal: 5.0 m/s gives 5 * 3.6 * 10 = 180,
            // rounded and divided by 10 to 18.0. checkAutoDetectionFromLiveTracking reads this
            // key, so a fix without speed resets detection.
            obj.putOpt("hSpeed", Math.round(loc.getHSpeed() * 3.6f * 10.0f) / 10.0f);
        }
        // Stays 0 when vertical accuracy is missing, which still passes the below-20 check used
        // for the derived vertical speed.
        int vAccuracy = 0;
        if (loc.hasVerticalAccuracy() && Math.round(loc.getVerticalAccuracyMeters()) >= 0) {
            vAccuracy = Math.round(loc.getVerticalAccuracyMeters());
            obj.put("vAccuracy", vAccuracy);
        }
        // Altitudes that round below zero are left out together with vSpeed, and then the
        // previous-altitude state is not touched for that fix.
        if (loc.hasAltitude() && Math.round(loc.getAltitude()) >= 0) {
            float currentAltitude = (float) loc.getAltitude();

            obj.put("altitude", Math.round(currentAltitude));

            if (loc.hasVSpeed()) {
                verticalSpeed = loc.getVSpeed();
            } else {
                // Without a reported vertical speed it is derived from the previous fix held in
                // static fields; the first such fix only records its altitude and sends 0.
                if (previousAltitudeTime != -1) {
                    if (vAccuracy >= 0 && vAccuracy < 20) {
                        // calculate vertical speed based on previous reading
                        float timeDiff = loc.getEpoch() - previousAltitudeTime;
                        if (timeDiff > 0) {
                            // Example: 100 m at epoch 10000 and 103 m at epoch 13000 give timeDiff
                            // 3000, then 3000 / 1000 = 3 s and 3 m / 3 s = 1.0 m/s. A non-positive
                            // time difference leaves the speed at 0.
                            verticalSpeed = (currentAltitude - previousAltitude) / (timeDiff / 1000);
                        }
                    }
                }
                // The stored reading is replaced even when the accuracy check skipped the
                // calculation, so each derivation compares with the immediately preceding fix that
                // had an altitude and no reported vertical speed.
                previousAltitude = currentAltitude;
                previousAltitudeTime = loc.getEpoch();
            }

            // Rounded to one decimal, e.g. 1.26 m/s becomes round(12.6) / 10 = 1.3.
            obj.putOpt("vSpeed", Math.round(verticalSpeed * 10.0f) / 10.0f);
        }
        obj.put("source", loc.getSource());
        if (loc.getSourceRaw() == null) {
            // Without a raw source, a gap of two seconds or more between getEpoch() and getTime()
            // is written as a string of milliseconds; for a converted fix, e.g. 50000 - 47000
            // gives "3000". The absolute value means a negative gap of that size is written too.
            if (Math.abs(loc.getEpoch() - loc.getTime()) >= 2_000) {
                obj.put("sourceRaw", "" + (loc.getEpoch() - loc.getTime()));
            }
        }

        return obj;
    }

    /**
     * Calls burnairMap.toggleBluetooth in the page with the boolean spliced in as true or false;
     * posting to the WebView runs it on the view's thread, and MainActivity.mView must already
     * exist.
     */
    public static void toggleBluetoothButton(boolean guide) {
        MainActivity.mView.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.mView.evaluateJavascript("javascript:burnairMap.toggleBluetooth(" + guide + ")", null);
            }
        });
    }

    /**
     * Sorts each mobile fix by hSpeed into three bands: at or above the slow take-off minimum it
     * counts toward take-off, at or below the slow landing maximum it collects altitudes toward
     * landing, and anything between resets both detectors. A detection changes trackingTypeID,
     * stores it under LIVE_TRACKING_TYPE_ID_KEY and plays a sound. A missing hSpeed or altitude
     * key makes getDouble throw, and the catch resets everything.
     */
    private static void checkAutoDetectionFromLiveTracking(Context applicationContext, JSONObject loc) {
        try {
            double hSpeed = loc.getDouble("hSpeed");
            if (hSpeed >= Constants.AUTO_DETECTION_SLOW_DETECTION_TAKEOFF_MIN_SPEED) {
                autoLandSlowDetectionAltitudeStack = new ArrayList<>();
                autoLandFastDetectionAltitudeStack = new ArrayList<>();

                // The check uses the decimal text of the type: 1001, set on take-off below, starts
                // with "1" and stops take-off counting, while 7001, set on landing, lets it
                // resume.
                if (String.valueOf(trackingTypeID).startsWith("1")) {      // if in take-off stage, reset either way
                    autoTakeOffSlowDetectionCounter = 0;
                    autoTakeOffFastDetectionCounter = 0;
                } else {
                    // The fast counter needs consecutive fixes at or above the fast minimum, while
                    // the slow counter grows through the whole take-off band. Example: if the fast
                    // point minimum were 3, three fast fixes in a row trigger take-off even when
                    // the slow count is still short.
                    if (hSpeed >= Constants.AUTO_DETECTION_FAST_DETECTION_TAKEOFF_MIN_SPEED) {
                        autoTakeOffFastDetectionCounter++;
                    } else {
                        autoTakeOffFastDetectionCounter = 0;                // if speed is in demarcation area, reset the fast detector
                    }

                    autoTakeOffSlowDetectionCounter++;
                    if (autoTakeOffSlowDetectionCounter >= Constants.AUTO_DETECTION_SLOW_DETECTION_TAKEOFF_MIN_POINTS || autoTakeOffFastDetectionCounter >= Constants.AUTO_DETECTION_FAST_DETECTION_TAKEOFF_MIN_POINTS) {   // take off
                        trackingTypeID = 1001;                             // free tracking
                        autoTakeOffSlowDetectionCounter = 0;
                        autoTakeOffFastDetectionCounter = 0;
                        // The new type is persisted before the sound plays; the fix that triggered
                        // detection was already serialized with the old type.
                        getSharedPreferences(applicationContext).edit().putInt(Constants.LIVE_TRACKING_TYPE_ID_KEY, trackingTypeID).apply();
                        playFlySound(applicationContext);
                    }
                }
            } else if (hSpeed <= Constants.AUTO_DETECTION_SLOW_DETECTION_LAND_MAX_SPEED) {
                autoTakeOffSlowDetectionCounter = 0;
                autoTakeOffFastDetectionCounter = 0;

                // A type starting with "7", such as 7001 set below, means landing was already
                // detected, so the stacks are only cleared.
                if (String.valueOf(trackingTypeID).startsWith("7")) {      // if landed already skip
                    autoLandSlowDetectionAltitudeStack = new ArrayList<>();
                    autoLandFastDetectionAltitudeStack = new ArrayList<>();
                } else {
                    double altitude = loc.getDouble("altitude");

                    // The fast stack grows only over an unbroken run at or below the fast landing
                    // maximum; one fix between the two maxima empties it while the slow stack
                    // keeps growing.
                    if (hSpeed <= Constants.AUTO_DETECTION_FAST_DETECTION_LAND_MAX_SPEED) {
                        autoLandFastDetectionAltitudeStack.add(altitude);
                    } else {
                        autoLandFastDetectionAltitudeStack = new ArrayList<>();
                    }
                    // The stacks are not trimmed while fixes stay in the landing band; the checks
                    // below look only at their newest MIN_POINTS entries.
                    autoLandSlowDetectionAltitudeStack.add(altitude);

                    if (autoLandSlowDetectionAltitudeStack.size() >= Constants.AUTO_DETECTION_SLOW_DETECTION_LAND_MIN_POINTS ||       // we need at least 3 minutes
                        autoLandFastDetectionAltitudeStack.size() >= Constants.AUTO_DETECTION_FAST_DETECTION_LAND_MIN_POINTS) {       // we need at least 1 minute and a half

                        // The 10000 m starting value makes a window whose stack is still too short
                        // fail its comparison, so only a filled window can cause a landing.
                        double altitudeDiffOver3MinutesInterval = 10000.0;
                        double altitudeDiffOver90SecondsInterval = 10000.0;

                        if(autoLandFastDetectionAltitudeStack.size() >= Constants.AUTO_DETECTION_FAST_DETECTION_LAND_MIN_POINTS) {            // last 90 seconds altitude stack needs to be verified

                            double minAltitude = autoLandFastDetectionAltitudeStack.get(autoLandFastDetectionAltitudeStack.size() - 1);
                            double maxAltitude = autoLandFastDetectionAltitudeStack.get(autoLandFastDetectionAltitudeStack.size() - 1);

                            // Walks back over the newest MIN_POINTS entries, with i counting the
                            // window and j indexing the stack; the size check above leaves enough
                            // entries for the window. Example: a window of 500, 503, 501, 502 m
                            // gives 503 - 500 = 3 m.
                            for (int i = Constants.AUTO_DETECTION_FAST_DETECTION_LAND_MIN_POINTS - 1, j = autoLandFastDetectionAltitudeStack.size() - 1; i >= 0; i--, j--) {
                                if(j < 0){
                                    break;
                                }
                                if (autoLandFastDetectionAltitudeStack.get(j) < minAltitude)
                                    minAltitude = autoLandFastDetectionAltitudeStack.get(j);
                                if (autoLandFastDetectionAltitudeStack.get(j) > maxAltitude)
                                    maxAltitude = autoLandFastDetectionAltitudeStack.get(j);
                            }

                            altitudeDiffOver90SecondsInterval = maxAltitude - minAltitude;
                        }

                        if(autoLandSlowDetectionAltitudeStack.size() >= Constants.AUTO_DETECTION_SLOW_DETECTION_LAND_MIN_POINTS) {             // last 3 minutes altitude stack needs to be verified

                            double minAltitude = autoLandSlowDetectionAltitudeStack.get(autoLandSlowDetectionAltitudeStack.size() - 1);
                            double maxAltitude = autoLandSlowDetectionAltitudeStack.get(autoLandSlowDetectionAltitudeStack.size() - 1);

                            for (int i = Constants.AUTO_DETECTION_SLOW_DETECTION_LAND_MIN_POINTS - 1, j = autoLandSlowDetectionAltitudeStack.size() - 1; i >= 0; i--, j--) {
                                if(j < 0){
                                    break;
                                }
                                if (autoLandSlowDetectionAltitudeStack.get(j) < minAltitude)
                                     minAltitude = autoLandSlowDetectionAltitudeStack.get(j);
                                if (autoLandSlowDetectionAltitudeStack.get(j) > maxAltitude)
                                     maxAltitude = autoLandSlowDetectionAltitudeStack.get(j);
                            }

                            altitudeDiffOver3MinutesInterval = maxAltitude - minAltitude;
                        }

                        // Either flat window alone triggers landing, as long as its stack held
                        // enough points for its range to be computed above.
                        if (altitudeDiffOver3MinutesInterval <= Constants.AUTO_DETECTION_SLOW_DETECTION_LAND_MAX_ALTITUDE_CHANGE       // altitude diff in 3 minutes below 50m
                                   || altitudeDiffOver90SecondsInterval <= Constants.AUTO_DETECTION_FAST_DETECTION_LAND_MAX_ALTITUDE_CHANGE) {// altitude diff in 90 seconds less or equal 6m

                            // Uses a fixed notification id, so a repeated landing replaces the
                            // earlier notification, and passes isFromXcTracer as false.
                            triggerLandingNotification(applicationContext, 123456, false);
                            trackingTypeID = 7001;
                            autoLandSlowDetectionAltitudeStack = new ArrayList<>();
                            autoLandFastDetectionAltitudeStack = new ArrayList<>();
                            getSharedPreferences(applicationContext).edit().putInt(Constants.LIVE_TRACKING_TYPE_ID_KEY, trackingTypeID).apply();
                            playLandSound(applicationContext);
                        }
                    }
                }
            } else {
                // Speeds between the slow landing maximum and the slow take-off minimum break both
                // runs.
                autoLandSlowDetectionAltitudeStack = new ArrayList<>();
                autoLandFastDetectionAltitudeStack = new ArrayList<>();
                autoTakeOffSlowDetectionCounter = 0;
                autoTakeOffFastDetectionCounter = 0;
            }
        } catch (Exception ignored) {
            autoLandSlowDetectionAltitudeStack = new ArrayList<>();
            autoLandFastDetectionAltitudeStack = new ArrayList<>();
            autoTakeOffSlowDetectionCounter = 0;
            autoTakeOffFastDetectionCounter = 0;
        }
    }

    /**
     * Creates a fresh MediaPlayer and keeps it in the shared field until playback completes, when
     * releaseMediaPlayer frees it. MediaPlayer.create returns null on failure, and the resulting
     * exception is swallowed, so no sound plays.
     */
    public static void playFlySound(Context applicationContext) {
        try {
            mediaPlayer = MediaPlayer.create(applicationContext, R.raw.sound_fly);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    releaseMediaPlayer();
                }
            });
            mediaPlayer.start();
        } catch (Exception ignored) {

        }
    }

    /**
     * Same flow as playFlySound with the landing sound.
     */
    public static void playLandSound(Context applicationContext) {
        try {
            mediaPlayer = MediaPlayer.create(applicationContext, R.raw.sound_land);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    releaseMediaPlayer();
                }
            });
            mediaPlayer.start();
        } catch (Exception ignored) {

        }
    }

    /**
     * Releases whichever player the shared field holds at that moment and clears the field, so a
     * second call does nothing.
     */
    private static void releaseMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Builds a high-priority notification with two ways into MainActivity: tapping its body sends
     * the ask-landed extra, the action button sends the landed extra, and both carry
     * isFromXcTracer.
     */
    public static void triggerLandingNotification(Context applicationContext, int notificationId, boolean isFromXcTracer) {
        Intent notificationLandingIntent = new Intent(applicationContext, MainActivity.class);
        notificationLandingIntent.putExtra(Constants.LANDED_NOTIFICATION_ACTION_EXTRA_KEY, true);
        notificationLandingIntent.putExtra(Constants.NOTIFICATION_FROM_XCTRACER_EXTRA_KEY, isFromXcTracer);
        // Android 12 (S) and above require a PendingIntent to declare mutability, so
        // FLAG_IMMUTABLE is added there; FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // matching intent.
        int flag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // Request codes 1 and 2 keep the two PendingIntents apart; both target MainActivity, and
        // PendingIntent matching ignores extras.
        PendingIntent pendingIntentLanding = PendingIntent.getActivity(applicationContext, 1, notificationLandingIntent, flag);

        Intent notificationAskLandingIntent = new Intent(applicationContext, MainActivity.class);
        notificationAskLandingIntent.putExtra(Constants.ASK_LANDED_NOTIFICATION_ACTION_EXTRA_KEY, true);
        notificationAskLandingIntent.putExtra(Constants.NOTIFICATION_FROM_XCTRACER_EXTRA_KEY, isFromXcTracer);
        PendingIntent pendingIntentAskLanding = PendingIntent.getActivity(applicationContext, 2, notificationAskLandingIntent, flag);
        String CHANNEL_ID = "channel_01";
        NotificationCompat.Builder notification = new NotificationCompat.Builder(
                applicationContext,
                CHANNEL_ID
        )
                .setContentIntent(pendingIntentAskLanding)
                .setContentText(applicationContext.getResources().getString(R.string.landed_pushh_notification_title))
                .setContentTitle(applicationContext.getResources().getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLargeIcon(BitmapFactory.decodeResource(applicationContext.getResources(), R.mipmap.ic_launcher))
                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setTicker(applicationContext.getResources().getString(R.string.landed_pushh_notification_title))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAllowSystemGeneratedContextualActions(false)
                .addAction(new NotificationCompat.Action(R.mipmap.ic_launcher, applicationContext.getResources().getString(R.string.landed_pushh_notification_confirmation), pendingIntentLanding))
                .setWhen(System.currentTimeMillis());

        NotificationManager mNotificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every call; creating one with an existing id only updates its
        // name, not the importance the user may have changed.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, applicationContext.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(notificationChannel);
        // Posting again with the same notificationId replaces the shown notification, and
        // setOnlyAlertOnce keeps such an update from sounding again.
        mNotificationManager.notify(notificationId, notification.build());
    }
}
