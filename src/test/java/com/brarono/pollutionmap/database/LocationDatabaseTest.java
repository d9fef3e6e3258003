/*
 * Checks LocationDatabase on Robolectric's SQLite: saving replaces by station id, listing is
 * ordered by city, fields read back through CityPollution's cursor constructor, and rows can be
 * deleted. It also runs LocationTable's upgrade steps on a hand-built version-two table held in
 * memory.
 */
package com.brarono.pollutionmap.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarono.pollutionmap.AppTest;
import com.brarono.pollutionmap.model.CityPollution;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationDatabaseTest extends AppTest {

    private static CityPollution reading(long id, String city) throws Exception {
        return new CityPollution(new JSONObject("{\"data\":{\"api_id\":" + id + ",\"city\":\"" + city + "\",\"state\":\"S\",\"country\":\"C\","
                + "\"location\":{\"coordinates\":[2.35,48.85]},\"current\":{\"weather\":{\"ts\":\"2019-08-01T13:00:00.000Z\"},\"pollution\":{}}}}"));
    }

    @Test
    public void savesByStationIdAndListsByCity() throws Exception {
        LocationDatabase database = LocationDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.saveLocation(reading(7, "Paris"));
        database.saveLocation(reading(8, "Beijing"));
        // Saving id 7 again replaces the first Paris row instead of adding one, so the count stays
        // 2 and the city reads Paris Centre.
        database.saveLocation(reading(7, "Paris Centre"));

        Cursor cursor = database.getAllLocations();
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Beijing", new CityPollution(cursor).getCity());
        cursor.moveToNext();
        CityPollution paris = new CityPollution(cursor);
        assertEquals("Paris Centre", paris.getCity());
        // The JSON coordinates [2.35, 48.85] are longitude first, so they read back as latitude
        // 48.85 and longitude 2.35.
        assertEquals(48.85, paris.getLatitude(), 0);
        assertEquals(2.35, paris.getLongitude(), 0);
        // The ts string is parsed as UTC and stored as epoch milliseconds.
        assertEquals(1564664400000L, paris.getLastUpdated());

        database.deleteLocation(paris);
        // After the delete, getLocation returns null for id 7.
        assertNull(database.getLocation(7));
    }

    private static SQLiteDatabase version2() {
        // create(null) opens a database held in memory. Its table lacks the last-updated column
        // that the upgrade steps must add.
        SQLiteDatabase database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY NOT NULL, city TEXT, state TEXT, country TEXT, latitude REAL, longitude REAL)");
        database.execSQL("INSERT INTO locations (_id, city) VALUES (1, 'Paris')");
        return database;
    }

    private static int rows(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT * FROM locations", null);
        assertTrue(cursor.getColumnIndex(LocationTable.LAST_UPDATED) >= 0);
        return cursor.getCount();
    }

    @Test
    public void migrationsFromVersionTwoKeepTheRows() {
        SQLiteDatabase database = version2();
        // rows asserts that the column exists and counts the rows, so each step is checked for
        // adding the column without dropping data.
        LocationTable.onUpgrade(database, 2, 3);
        assertEquals(1, rows(database));
        // 3 to 4 with the column already there
        LocationTable.onUpgrade(database, 3, 4);
        assertEquals(1, rows(database));

        database = version2();
        // A single call jumping from 2 to 4 must run the same steps and keep the row.
        LocationTable.onUpgrade(database, 2, 4);
        assertEquals(1, rows(database));
    }
}
