/*
 * Checks that the site's access_token cookie drives push-token registration against the local API.
 * A new token POSTs the Firebase push token, an unchanged one sends nothing, and a vanished cookie
 * DELETEs the registration. Page callbacks are called directly, and the API's recorded requests
 * are read as text lines.
 */
package com.example.burnairmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.example.burnairmap.utils.Utils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class PushTokenTest extends AppTestBase {

    @Test
    public void accessTokenCookieRegistersThePushTokenAndItsRemovalRemovesIt() throws Exception {
        launch(AppHost.launcherIntent());
        WebViewClient client = web().getWebViewClient();
        CookieManager cookies = CookieManager.getInstance();

        cookies.setCookie("https://www.flightmap.example", "access_token=pilot-1");
        client.onPageFinished(MainActivity.mView, "https://www.flightmap.example");
        await(() -> api.requests.size() == 1);
        // The push token comes from the API's record, since the test cannot know it in advance.
        String pushToken = api.tokens.iterator().next();
        String registration = api.requests.get(0);
        assertTrue(registration, registration.startsWith("POST /v1/notifications/tokens [Bearer pilot-1] "));
        // A recorded request reads "METHOD path [Bearer token] body -> answer", so the JSON body
        // is the text between "] " and " -> ".
        JsonObject body = JsonParser.parseString(registration.split("] ")[1].split(" -> ")[0]).getAsJsonObject();
        assertEquals(pushToken, body.get("token").getAsString());
        assertEquals("ba", body.get("src").getAsString());

        // an unchanged token registers nothing again
        client.onPageStarted(MainActivity.mView, "https://www.flightmap.example", null);
        // Only the main looper is run here, because a second request would need an await to show
        // up.
        idle();
        assertEquals(1, api.requests.size());

        // After this, no access_token cookie is left. The DELETE still carries the old bearer
        // pilot-1, and Utils.accessToken ends empty.
        cookies.removeAllCookies(null);
        cookies.setCookie("https://www.flightmap.example", "lang=de");
        client.onPageStarted(MainActivity.mView, "https://www.flightmap.example", null);
        await(() -> Utils.accessToken.isEmpty());
        assertTrue(api.requests.get(1), api.requests.get(1).startsWith(
                "DELETE /v1/notifications/tokens/" + pushToken + " [Bearer pilot-1] "));
        assertTrue(api.tokens.isEmpty());
    }
}
