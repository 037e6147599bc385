package com.example.burnairmap.utils;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit that ApiInterface is created from.
 */
public class ApiClient {

    /**
     * The base address is read from Constants.REPORT_LOCATION_URL at each call, since that field
     * may be reassigned. Every request carries Utils.accessToken as a bearer token.
     */
    public static Retrofit getApiClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", "Bearer " + Utils.accessToken)
                        .build()))
                .build();
        return new Retrofit.Builder()
                .baseUrl(Constants.REPORT_LOCATION_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
