package com.brarono.pollutionmap.api;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Google's geocoding endpoint. The base URL is read once, from the "geocoding.url" system property
 * when it is set.
 */
public interface GeocodingApi {

    /**
     * Built once, when the interface first loads, so a later "geocoding.url" is ignored. Retrofit
     * rejects a base URL that does not end in '/'.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(System.getProperty("geocoding.url", "https://maps.googleapis.com/"))
            .build();

    @GET("maps/api/geocode/json")
    Call<ResponseBody> geocodeAddress(@Query("address") String address, @Query("key") String key);
}
