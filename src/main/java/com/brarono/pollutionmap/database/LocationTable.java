/*
 * Holds the table and column names of the locations table and the SQL that creates and migrates
 * it. LocationDatabase calls onCreate and onUpgrade, and the same constants drive both its queries
 * and the cursor reads in CityPollution.
 */
package com.brarono.pollutionmap.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class LocationTable {

    public static final String LOCATIONS = "locations";
    public static final String ID = "_id";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String COUNTRY = "country";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    /**
     * The string is the column name in existing databases; changing it would make
     * getColumnIndexOrThrow fail on stored rows.
     */
    public static final String LAST_UPDATED = "last_udpated";

    /**
     * _id is the INTEGER PRIMARY KEY, so the API id becomes the row key. This runs on first
     * install and again after the drop branch of onUpgrade.
     */
    public static void onCreate(SQLiteDatabase database) {
        String DATABASE_CREATE = "CREATE TABLE " + LOCATIONS + " ("
                + ID + " INTEGER PRIMARY KEY NOT NULL, "
                + CITY + " TEXT, "
                + STATE + " TEXT, "
                + COUNTRY + " TEXT, "
                + LATITUDE + " REAL, "
                + LONGITUDE + " REAL, "
                + LAST_UPDATED + " INTEGER)";

        database.execSQL(DATABASE_CREATE);
    }

    // Database migrations
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // The steps 2→3, 3→4 and 2→4 keep the data. Any other jump drops the table and recreates
        // it, losing the saved locations.
        if (oldVersion == 2 && newVersion == 3) {
            String upgradeQuery = "ALTER TABLE " + LOCATIONS + " ADD COLUMN " + LAST_UPDATED + " INTEGER";
            database.execSQL(upgradeQuery);
        } else if((oldVersion == 2 || oldVersion == 3) && newVersion == 4){
            // Version 3 may already have the column from the 2→3 step, so the duplicate-column
            // SQLException is only logged and the upgrade still completes at version 4.
            try {
                // add last_updated column, it may already exist
                String upgradeQuery = "ALTER TABLE " + LOCATIONS + " ADD COLUMN " + LAST_UPDATED + " INTEGER";
                database.execSQL(upgradeQuery);
            } catch (SQLException e) {
                e.printStackTrace();
            }

        } else {
            database.execSQL("DROP TABLE IF EXISTS " + LOCATIONS);
            onCreate(database);
        }
    }
}
