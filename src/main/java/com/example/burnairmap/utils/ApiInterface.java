package com.example.burnairmap.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Interface defining the network service endpoints for the backend API.
 * Uses Retrofit to map Java methods to HTTP requests.
 */
public interface ApiInterface {
    /**
     * Registers a notification token with the server.
     * 
     * @param requestBody The JSON body containing the token.
     */
    @POST("/v1/notifications/tokens")
    Call<JsonObject> registerToken(@Body JsonObject requestBody);

    /**
     * Removes a notification token from the server.
     * 
     * @param token The token string to remove.
     */
    @DELETE("/v1/notifications/tokens/{token}")
    Call<JsonObject> removeToken(@Path(value = "token") String token);

    /**
     * Posts live tracking locations to the server.
     * 
     * @param locationData The array of location data.
     */
    @POST("/v1/liveTracking")
    Call<JsonObject> postLocations(@Body JsonArray locationData);
}
