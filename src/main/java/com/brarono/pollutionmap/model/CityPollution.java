/*
 * Holds one city's air quality and weather reading. The JSON constructor fills every field from an
 * API response. The cursor constructor restores only the id, names, coordinates and last-updated
 * time, so AQI and weather values stay at zero for database-loaded objects. The getters add unit
 * conversions and display strings on top of the raw fields.
 */
package com.brarono.pollutionmap.model;

import android.database.Cursor;

import com.brarono.pollutionmap.database.LocationTable;
import com.brarono.pollutionmap.util.DateUtils;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityPollution {

    private long id;
    private String city;
    private String state;
    private String country;

    private int aqiUs;
    private int aqiCn;
    private double temperatureC;
    private int humidity;
    private double pressure;
    private double windSpeed;
    private double windDirection;

    private double latitude;
    private double longitude;

    private long lastUpdated;

    // Parsing from api
    public CityPollution(JSONObject jsonObject){
        try {
            JSONObject data = jsonObject.getJSONObject("data");
            id = data.optLong("api_id");
            city = data.optString("city");
            state = data.optString("state");
            country = data.optString("country");

            JSONObject location = data.getJSONObject("location");
            JSONArray coordinates = location.getJSONArray("coordinates");
            // Coordinates arrive as [longitude, latitude], e.g. [-122.4, 37.7] gives latitude 37.7
            // and longitude -122.4.
            latitude = coordinates.optDouble(1);
            longitude = coordinates.optDouble(0);

            JSONObject current = data.getJSONObject("current");
            JSONObject weather = current.getJSONObject("weather");
            temperatureC = weather.optDouble("tp");
            humidity = weather.optInt("hu");
            windSpeed = weather.optDouble("ws");
            windDirection = weather.optDouble("wd");
            pressure = weather.optDouble("pr");
            // The timestamp string is parsed by DateUtils and stored as epoch milliseconds.
            lastUpdated = DateUtils.parseDate(weather.optString("ts")).getTime();

            JSONObject pollution = current.getJSONObject("pollution");
            aqiCn = pollution.optInt("aqicn");
            aqiUs = pollution.optInt("aqius");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Parsing from local database
    public CityPollution(Cursor cursor){
        id = cursor.getLong(cursor.getColumnIndexOrThrow(LocationTable.ID));
        city = cursor.getString(cursor.getColumnIndexOrThrow(LocationTable.CITY));
        state = cursor.getString(cursor.getColumnIndexOrThrow(LocationTable.STATE));
        country = cursor.getString(cursor.getColumnIndexOrThrow(LocationTable.COUNTRY));
        latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(LocationTable.LATITUDE));
        longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(LocationTable.LONGITUDE));
        lastUpdated = cursor.getLong(cursor.getColumnIndexOrThrow(LocationTable.LAST_UPDATED));
    }

    // Getters

    public long getId(){
        return id;
    }
    public String getCity(){
        return city;
    }
    public String getState(){
        return state;
    }
    public String getCountry(){
        return country;
    }
    public int getAqiUs(){
        return aqiUs;
    }
    public int getHumidity(){
        return humidity;
    }
    public double getTemperatureC(){
        return temperatureC;
    }
    public String getTemperatureCText(){
        // Plain double concatenation, so 20 gives "20.0 °C" with no rounding.
        return getTemperatureC() + " °C";
    }
    public double getTemperatureF(){
        // Example: 20.0 °C → 20.0 × 9 / 5 + 32 = 68.0 °F.
        return (getTemperatureC() * 9 / 5) + 32;
    }
    public String getTemperatureFText(){
        return getTemperatureF() + " °F";
    }
    public double getLatitude(){
        return latitude;
    }
    public double getLongitude(){
        return longitude;
    }
    public double getPressure(){
        return pressure;
    }
    public String getPressureText(boolean isUS){
        // hPa and mb have the same magnitude, so only the label changes with isUS.
        if(isUS){
            return getPressure() + " hPa";
        } else {
            return getPressure() + " mb";
        }
    }
    // Ex: 7.6
    public double getWindSpeed(){
        return windSpeed;
    }
    // Ex: 7.6 mph
    public String getWindSpeedMphText(){
        // Uses the default locale, so the decimal separator may be a comma, e.g. "7,6 mph".
        return String.format(Locale.getDefault(), "%.1f", getWindSpeed()) + " mph";
    }
    public double getWindSpeedKmh(){
        // Treats the stored speed as mph and multiplies by kilometres per mile: 7.6 → 12.23, shown
        // as "12.2 km/h".
        return getWindSpeed() * 1.609344;
    }
    // Ex: 7.6 km/h
    public String getWindSpeedKmhText(){
        return String.format(Locale.getDefault(), "%.1f", getWindSpeedKmh()) + " km/h";
    }
    public double getWindDirection(){
        return windDirection;
    }
    public long getLastUpdated(){
        return lastUpdated;
    }
    public Date getLastUpdatedDate(){
        // Builds the Date from the stored epoch milliseconds.
        return new Date(lastUpdated);
    }
}
