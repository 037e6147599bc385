package com.example.burnairmap.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Service class that provides convenient methods to perform network requests.
 * Acts as an intermediary between the application UI/Logic and the Retrofit-based interface.
 */
public class ApiService {
    
    /**
     * Built once per instance; every request method creates a fresh Call from it, since a Retrofit
     * Call can be executed only once.
     */
    private final ApiInterface apiInterface;

    /**
     * Initializes the ApiService and the underlying Retrofit interface.
     */
    public ApiService() {
        apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
    }

    /**
     * Asynchronously registers a token.
     * 
     * @param requestBody    The JSON body.
     * @param callback The callback to be notified of the result.
     */
    public void registerToken(JsonObject requestBody, Callback<JsonObject> callback) {
        Call<JsonObject> call = apiInterface.registerToken(requestBody);
        // Returns at once; under Retrofit's Android defaults, the callback receives the response
        // or failure later, on the main thread.
        call.enqueue(callback);
    }

    public void removeToken(String token, Callback<JsonObject> callback) {
        Call<JsonObject> call = apiInterface.removeToken(token);
        call.enqueue(callback);
    }

    /**
     * Asynchronously posts live tracking locations.
     * 
     * @param locationData The JSON array of data.
     * @param callback     The callback to be notified of the result.
     */
    public void postLocations(JsonArray locationData, Callback<JsonObject> callback) {
        Call<JsonObject> call = apiInterface.postLocations(locationData);
        call.enqueue(callback);
    }
}
