/*
 * Exercises SearchActivity and its hand-off to MainActivity. History rows are written straight
 * into LocationDatabase from API-shaped JSON. The tests then check that the list is sorted by
 * city, that a picked row or a searched city comes back to the caller as an OK result, and that
 * deleting a row updates both the list and the database.
 */
package com.brarono.pollutionmap.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarono.pollutionmap.AppTest;
import com.brarono.pollutionmap.R;
import com.brarono.pollutionmap.database.LocationDatabase;
import com.brarono.pollutionmap.model.CityPollution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends AppTest {

    /**
     * api_id is the station id that rows are keyed by. The coordinates go longitude first, as in
     * the API's JSON. The pollution object is empty because only the city and position matter
     * here.
     */
    private static void save(String city, double lat, double lng, long id) throws Exception {
        LocationDatabase.getInstance(RuntimeEnvironment.getApplication()).saveLocation(new CityPollution(new org.json.JSONObject(
                "{\"data\":{\"api_id\":" + id + ",\"city\":\"" + city + "\",\"location\":{\"coordinates\":[" + lng + "," + lat + "]},"
                        + "\"current\":{\"weather\":{\"ts\":\"2019-08-01T13:00:00.000Z\"},\"pollution\":{}}}}")));
    }

    private static SearchActivity start() {
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.history_list);
    }

    @Test
    public void pickingASavedLocationLoadsItInMain() throws Exception {
        save("Paris", 48.8566, 2.3522, 104);
        save("Beijing", 39.9042, 116.4074, 105);
        // Main is built after the two saves, and its first load adds Los Angeles, so the history
        // holds three rows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitLoaded(main);

        // Idling before the menu click lets work posted during the first load finish.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.search);
        // The same intent is later handed to receiveResult, so the result is matched to the
        // request MainActivity made.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ListView list = list(search);
        // sorted by city: Beijing, Los Angeles (saved by the first load), Paris
        assertEquals("Beijing", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.city)).getText());
        // Index 2 is Paris in the city order. getView with a null convertView builds a fresh row,
        // whose click is expected to end the search with RESULT_OK.
        list.getAdapter().getView(2, null, list).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // Passing the search result to main is expected to load Paris, for which the stub reports
        // AQI 112.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitLoaded(main);
        assertEquals("Paris", text(main, R.id.city_tv));
        assertEquals("112", text(main, R.id.AQI_value_tv));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Types the city into the open input dialog and presses Search. */
    private static void type(String city) {
        // The EditText is taken as the dialog's first custom child, and the cast fails if the
        // input is wrapped in another view.
        ViewGroup custom = dialog().findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(city);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void searchingANewCityReturnsItsCoordinates() {
        SearchActivity activity = start();
        shadowOf(Looper.getMainLooper()).idle();

        // Both an unknown name and an empty string are expected to end in the "Failed to find
        // city" dialog. That dialog keeps an input and a Search button, so "london" is typed into
        // it without pressing add again.
        for (String unknown : new String[]{"Atlantis", ""}) {
            shadowOf(activity).clickMenuItem(R.id.add);
            type(unknown);
            waitFor(() -> "Failed to find city".equals(title()));
        }
        type("london");
        // The lookup answers off the main thread, so the test polls until the activity finishes.
        // The 1e-9 tolerance then demands the stub's coordinates exactly.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(51.5074, shadowOf(activity).getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-0.1278, shadowOf(activity).getResultIntent().getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void deletingARowRemovesItFromTheHistory() throws Exception {
        save("Paris", 48.8566, 2.3522, 104);
        save("Beijing", 39.9042, 116.4074, 105);
        ListView list = list(start());

        // Row 0 is Beijing by the sort. Its delete button is expected to remove it at once from
        // both the adapter and the database, with no reload.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button).performClick();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, LocationDatabase.getInstance(RuntimeEnvironment.getApplication()).getAllLocations().getCount());
        assertEquals("Paris", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.city)).getText());
    }
}
