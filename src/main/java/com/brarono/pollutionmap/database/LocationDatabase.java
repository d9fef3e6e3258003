/*
 * Stores saved locations in SQLite through a single helper instance, getInstance. Schema creation
 * and migrations are handed to LocationTable. Rows are read back as CityPollution objects via its
 * cursor constructor, and saveLocation writes their id, names, coordinates and last-updated time.
 */
package com.brarono.pollutionmap.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brarono.pollutionmap.model.CityPollution;

public class LocationDatabase extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static LocationDatabase instance;

    public static LocationDatabase getInstance(Context context){
        if(instance == null){
            // Keeping the application context stops the singleton from holding on to an activity.
            instance = new LocationDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabase(Context context) {
        // Version 4; opening a database with an older version runs LocationTable.onUpgrade, which
        // keeps rows only for some steps.
        super(context, "pollutionnearme", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        LocationTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        LocationTable.onUpgrade(database, oldVersion, newVersion);
    }

    /**
     * Returns null when no row has this _id; the cursor is closed before returning, after
     * CityPollution has read its columns.
     */
    public CityPollution getLocation(long id) {
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.query(LocationTable.LOCATIONS, null, LocationTable.ID + " = " + id, null, null,
                null, null);
        CityPollution location = null;
        if (cursor != null && cursor.moveToFirst()) {
            location = new CityPollution(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return location;
    }

    public void saveLocation(CityPollution location) {
        SQLiteDatabase database = getWritableDatabase();
        // The lookup chooses update or insert, with the object's own id as the primary key.
        // Example: saving id 42 twice leaves one row 42, updated on the second call.
        CityPollution existingItem = getLocation(location.getId());
        ContentValues values = new ContentValues();
        values.put(LocationTable.ID, location.getId());
        values.put(LocationTable.CITY, location.getCity());
        values.put(LocationTable.STATE, location.getState());
        values.put(LocationTable.COUNTRY, location.getCountry());
        values.put(LocationTable.LATITUDE, location.getLatitude());
        values.put(LocationTable.LONGITUDE, location.getLongitude());
        values.put(LocationTable.LAST_UPDATED, location.getLastUpdated());

        if (existingItem != null) {
            database.update(LocationTable.LOCATIONS, values, LocationTable.ID + " = " + location.getId(), null);
        } else {
            database.insert(LocationTable.LOCATIONS, null, values);
        }
    }

    public void deleteLocation(CityPollution location){
        SQLiteDatabase database = getWritableDatabase();
        // A null location deletes nothing.
        if(location != null){
            database.delete(LocationTable.LOCATIONS, LocationTable.ID + " = " + location.getId(), null);
        }
    }

    /**
     * Returns an open cursor over every row, sorted by city; it is not closed here, so closing it
     * falls to the caller.
     */
    public Cursor getAllLocations(){
        SQLiteDatabase database = getWritableDatabase();
        return database.query(LocationTable.LOCATIONS, null, null, null, null,
                null, LocationTable.CITY);
    }
}
