package com.brarono.pollutionmap.api;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * AirVisual's nearest city endpoint. The base URL is read once, from the "airvisual.url" system
 * property when it is set.
 */
public interface AirVisualApi {

    /**
     * Interface fields are static and final, so this is built once, when the interface is first
     * loaded. Setting "airvisual.url" after that has no effect.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(System.getProperty("airvisual.url", "https://api.airvisual.com/"))
            .build();

    @GET("v2/nearest_city")
    Call<ResponseBody> nearestByLocation(@Query("lat") double lat, @Query("lon") double lng, @Query("key") String key);

    /**
     * Without coordinates the server places the caller by its IP address.
     */
    @GET("v2/nearest_city")
    Call<ResponseBody> nearestByIp(@Query("key") String key);
}
