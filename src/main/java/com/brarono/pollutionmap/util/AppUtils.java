/*
 * Static helpers behind the pollution map: device and install info, flags and settings kept in the
 * default SharedPreferences, and asynchronous network lookups. fetchApiKeys downloads a
 * comma-separated key list from Firebase Storage and stores it, and getApiKeys reads it back.
 * fetchPollution uses those keys to query AirVisual by coordinates or by IP, retrying with earlier
 * keys on 402 or 403 replies. The geocode overloads resolve a city name to coordinates, the
 * Address form adapting the JSON form. The remaining methods map values to labels or sizes.
 */
package com.brarono.pollutionmap.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;

import okhttp3.ResponseBody;

import com.brarono.pollutionmap.R;
import com.brarono.pollutionmap.api.AirVisualApi;
import com.brarono.pollutionmap.api.GeocodingApi;
import com.brarono.pollutionmap.model.CityPollution;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Skips repeating the brand when the model already starts with it, compared
     * case-insensitively; for example manufacturer "abc" and model "abc 5" give "Abc 5", while
     * model "X1" gives "Abc X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns "0.0" when the package lookup throws.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "0.0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Falls back to the current time when the package info is missing, which makes the result 0;
     * otherwise whole days are truncated, so 36 hours gives 1.
     */
    public static long getDaysSinceInstall(Context context) {
        long nowMillis = System.currentTimeMillis();
        PackageManager packageManager = context.getPackageManager();

        long firstInstallMillis = nowMillis;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            firstInstallMillis = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        long diffInMillis = System.currentTimeMillis() - firstInstallMillis;
        return TimeUnit.MILLISECONDS.toDays(diffInMillis);
    }

    /**
     * Only the first character is upper-cased and the rest is kept as is; null or empty input
     * gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Defaults to false when the flag has never been written.
     */
    public static boolean isPremium(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isPremium = sharedPreferences.getBoolean("premium", false);
        return isPremium;
    }

    /**
     * apply() writes to disk in the background, but the new value is readable at once through
     * isPremium.
     */
    public static void setPremium(Context context, boolean premium) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("premium", premium);
        editor.apply();
    }

    public static boolean isAdFree(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isAdFree = sharedPreferences.getBoolean("adfree", false);
        return isAdFree;
    }

    public static void setAdFree(Context context, boolean adFree) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("adfree", adFree);
        editor.apply();
    }

    /**
     * Returns null when the text is not valid JSON, and fetchPollution's request methods treat
     * null as a failed reply.
     */
    public static CityPollution parsePollutionData(String data) {
        CityPollution cityPollutionData = null;
        try {
            cityPollutionData = new CityPollution(new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cityPollutionData;
    }

    /**
     * Both outcomes reach the caller through the callback; a successful download calls onSuccess
     * with the raw text, which has already been stored for getApiKeys.
     */
    public static void fetchApiKeys(final Context context, final ResultCallback callback) {
        FirebaseStorage.getInstance().getReference().child("keys.txt").getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        downloadKeys(uri);
                    }

                    public void downloadKeys(final Uri uri) {
                        // The download blocks, so it runs on an AsyncTask executor thread, and
                        // onSuccess and onError from this branch also arrive on that thread.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    URL url = new URL(uri.toString());
                                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                                    String data = "";
                                    String line;
                                    try {
                                        // Lines are joined without separators, so the text becomes
                                        // one comma-separated list whatever line breaks the file
                                        // has.
                                        while ((line = in.readLine()) != null) {
                                            data += line;
                                        }
                                    } finally {
                                        in.close();
                                    }
                                    AppUtils.setApiKeys(context, data);
                                    callback.onSuccess(data);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callback.onError(e);
                                }
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Key passed to the geocoding request.
     */
    public static String getMapsApiKey() {
        return "YOUR_MAPS_API_KEY";
    }

    /**
     * Among enabled providers, keeps the fix with the smallest accuracy radius; for example 20 m
     * beats 50 m.
     */
    public static Location getLastKnownLocation(Context context) {
        Location bestLocation = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            List<String> providers = locationManager.getProviders(true);
            Location lastKnownLocation = null;
            for (String provider : providers) {
                lastKnownLocation = locationManager.getLastKnownLocation(provider);
                if (lastKnownLocation != null) {
                    if (bestLocation == null || lastKnownLocation.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = lastKnownLocation;
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return bestLocation;
    }

    /**
     * Calls onLocation with the geometry.location object, holding lat and lng, of the first result
     * only.
     */
    public static void geocode(String city, final GeocodeCallback callback) {
        GeocodingApi.retrofit.create(GeocodingApi.class)
                .geocodeAddress(city, AppUtils.getMapsApiKey())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            ResponseBody body = response.body();
                            if (body != null) {
                                String responseData = body.string();
                                JSONObject json = new JSONObject(responseData);
                                JSONArray results = json.getJSONArray("results");
                                // An empty results array makes this throw, which is reported as
                                // "Unknown Error".
                                JSONObject location = results.getJSONObject(0)
                                        .getJSONObject("geometry")
                                        .getJSONObject("location");
                                if(location == null) {
                                    callback.onError("No Results");
                                } else {
                                    callback.onLocation(location);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onError("Unknown Error");
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callback.onError("Unknown Error");
                    }
                });
    }

    /**
     * Adapts the JSON geocoder to an Address holding only latitude and longitude; every error
     * becomes onNoResult.
     */
    public static void geocode(String city, final AddressCallback callback) {
        AppUtils.geocode(city, new GeocodeCallback() {
            @Override
            public void onLocation(JSONObject result) {
                if(result == null) {
                    callback.onNoResult();
                } else {
                    double lat = 0;
                    double lng = 0;
                    try {
                        // If either field is missing, the values read before it stay and the rest
                        // remain 0.
                        lat = result.getDouble("lat");
                        lng = result.getDouble("lng");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Address a = new Address(Locale.getDefault());
                    a.setLatitude(lat);
                    a.setLongitude(lng);
                    callback.onAddress(a);
                }
            }

            @Override
            public void onError(String msg) {
                callback.onNoResult();
            }
        });
    }

    /**
     * coords, when given, holds latitude at index 0 and longitude at index 1.
     */
    public static void fetchPollution(final Activity activity, double[] coords, final PollutionCallback callback) {
        final AirVisualApi airVisualApi = AirVisualApi.retrofit.create(AirVisualApi.class);
        boolean hasCoords = coords != null;
        double lat = 0.0;
        double lng = 0.0;
        if(hasCoords) {
            lat = coords[0];
            lng = coords[1];
        }
        // Without coordinates, the device location is used only if one exists and the GPS setting
        // is on; otherwise AirVisual locates the caller by IP.
        if(!hasCoords) {
            Location location = getLastKnownLocation(activity);
            if (location != null && isGpsOn(activity)) {
                requestPollutionByLocation(activity, airVisualApi, location.getLatitude(), location.getLongitude(), callback, AppUtils.getApiKeys(activity).length);
            } else {
                requestPollutionByIp(activity, airVisualApi, callback, AppUtils.getApiKeys(activity).length);
            }
        } else {
            requestPollutionByLocation(activity, airVisualApi, lat, lng, callback, AppUtils.getApiKeys(activity).length);
        }
    }

    /**
     * count is how many keys are still untried, and key count - 1 is used, so with three stored
     * keys the tries go to indexes 2, 1 and 0.
     */
    private static void requestPollutionByLocation(final Activity activity, final AirVisualApi airVisualApi, final double lat, final double lng, final PollutionCallback callback, final int count) {
        airVisualApi.nearestByLocation(lat, lng, AppUtils.getApiKeys(activity)[count - 1])
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            CityPollution cityPollutionData = null;
                            ResponseBody body = response.body();
                            if (body != null) {
                                String data = body.string();
                                cityPollutionData = AppUtils.parsePollutionData(data);
                            }
                            if (cityPollutionData != null) {
                                callback.onSuccess(cityPollutionData);
                            } else if (count - 1 > 0) {
                                if (response.code() == 403) { // try the next api key
                                    requestPollutionByLocation(activity, airVisualApi, lat, lng, callback, count - 1);
                                } else if (response.code() == 402) { // try the next api key
                                    requestPollutionByLocation(activity, airVisualApi, lat, lng, callback, count - 1);
                                } else {
                                    callback.onError(response.code(), response.message());
                                }
                            } else {
                                callback.onError(response.code(), response.message());
                            }
                        } catch (Exception e) {
                            // Status 0 marks errors that carry no HTTP status, here an exception
                            // while reading or parsing the reply.
                            callback.onError(0, "exception");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callback.onError(0, "Unknown Error");
                    }
                });
    }

    /**
     * Same key rotation as requestPollutionByLocation, but AirVisual locates the caller by IP
     * address.
     */
    private static void requestPollutionByIp(final Activity activity, final AirVisualApi airVisualApi, final PollutionCallback callback, final int count) {
        airVisualApi.nearestByIp(AppUtils.getApiKeys(activity)[count - 1])
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            CityPollution cityPollutionData = null;
                            ResponseBody body = response.body();
                            if (body != null) {
                                String data = body.string();
                                cityPollutionData = AppUtils.parsePollutionData(data);
                            }
                            if (cityPollutionData != null) {
                                callback.onSuccess(cityPollutionData);
                            } else if (count - 1 > 0) {
                                if (response.code() == 403) { // try the next api key
                                    requestPollutionByIp(activity, airVisualApi, callback, count - 1);
                                } else if (response.code() == 402) { // try the next api key
                                    requestPollutionByIp(activity, airVisualApi, callback, count - 1);
                                } else {
                                    callback.onError(response.code(), response.message());
                                }
                            } else {
                                callback.onError(response.code(), response.message());
                            }
                        } catch (Exception e) {
                            callback.onError(0, "exception");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callback.onError(0, "Unknown Error");
                    }
                });
    }

    /**
     * onError receives the HTTP status and message, or 0 when the request failed or threw.
     */
    public interface PollutionCallback {
        void onSuccess(CityPollution cityPollutionData);
        void onError(int status, String message);
    }

    public interface GeocodeCallback {
        void onLocation(JSONObject result);
        void onError(String msg);
    }

    public interface AddressCallback {
        void onAddress(Address result);
        void onNoResult();
    }

    /**
     * Splits the circle into 16 points of 22.5 degrees, each centred on its heading; for example
     * 100 falls in (78.75, 101.25] and gives "E". NaN, negative values and values above 360 give
     * "".
     */
    public static String getCompassDirection(double compass) {
        String direction = "";
        if (Double.isNaN(compass)) {
            direction = "";
        } else if ((compass > 348.75 && compass <= 360) || (compass >= 0 && compass <= 11.25)) {
            direction = "N";
        } else if (compass > 11.25 && compass <= 33.75) {
            direction = "NNE";
        } else if (compass > 33.75 && compass <= 56.25) {
            direction = "NE";
        } else if (compass > 56.25 && compass <= 78.75) {
            direction = "ENE";
        } else if (compass > 78.75 && compass <= 101.25) {
            direction = "E";
        } else if (compass > 101.25 && compass <= 123.75) {
            direction = "ESE";
        } else if (compass > 123.75 && compass <= 146.25) {
            direction = "SE";
        } else if (compass > 146.25 && compass <= 168.75) {
            direction = "SSE";
        } else if (compass > 168.75 && compass <= 191.25) {
            direction = "S";
        } else if (compass > 191.25 && compass <= 213.75) {
            direction = "SSW";
        } else if (compass > 213.75 && compass <= 236.25) {
            direction = "SW";
        } else if (compass > 236.25 && compass <= 258.75) {
            direction = "WSW";
        } else if (compass > 258.75 && compass <= 281.25) {
            direction = "W";
        } else if (compass > 281.25 && compass <= 303.75) {
            direction = "WNW";
        } else if (compass > 303.75 && compass <= 326.25) {
            direction = "NW";
        } else if (compass > 326.25 && compass <= 348.75) {
            direction = "NNW";
        }
        return direction;
    }

    /**
     * Stored under a key taken from string resources; fetchPollution uses this flag to choose
     * between device location and IP.
     */
    public static void setGpsOn(Context context, boolean gpsOn) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getString(R.string.key_gps_on), gpsOn);
        editor.apply();
    }

    public static boolean isGpsOn(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(context.getString(R.string.key_gps_on), false);
    }

    /**
     * Upper bounds are inclusive; for example 120 gives the sensitive-groups label, anything at or
     * below 50 gives the low label, and values above 500 give "".
     */
    public static String getAqiLabel(Context context, int aqi) {
        if(aqi <= 50) {
            return context.getString(R.string.aqi_low);
        } else if (aqi <= 100) {
            return context.getString(R.string.aqi_moderate);
        } else if (aqi <= 150) {
            return context.getString(R.string.aqi_unhealthy_sensitive);
        } else if (aqi <= 200) {
            return context.getString(R.string.aqi_unhealthy);
        } else if (aqi <= 300) {
            return context.getString(R.string.aqi_very_unhealthy);
        } else if (aqi <= 500) {
            return context.getString(R.string.aqi_hazardous);
        }
        return "";
    }

    public static String getBillingPublicKey() {
        return "YOUR_BILLING_PUBLIC_KEY";
    }

    public static void setApiKeys(Context context, String keys) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getString(R.string.key_api_keys), keys);
        editor.apply();
    }

    /**
     * Splits the stored text on commas; with nothing stored the default "" yields one empty
     * element, and the length of this array sets fetchPollution's starting key count.
     */
    public static String[] getApiKeys(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sharedPreferences.getString(context.getString(R.string.key_api_keys), "");
        return data.split(",");
    }

    /**
     * Converts the screen width from pixels to dp; for example 1080 px at density 2.75 gives 392
     * dp after truncation.
     */
    public static AdSize getAdSize(Activity activity) {
        // Determine the screen width to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get the ad size for that width in dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Inclusive range from min to max.
     */
    public static boolean isInRange(int val, int min, int max) {
        // For example isInRange(5, 5, 10) is true and isInRange(11, 5, 10) is false.
        return min <= val && val <= max;
    }

}
