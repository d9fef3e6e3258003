/*
 * Lets the user pick a location for MainActivity, either from stored history or by typing a city
 * name. The history list is a CursorAdapter over LocationDatabase.getAllLocations(). Tapping a
 * row, or a successful geocode of a typed name, ends in returnLocation. returnLocation finishes
 * with RESULT_OK and "latitude"/"longitude" extras. A failed geocode reopens the input dialog with
 * an explanation. Deleting a row removes it from the database, and refreshHistory then swaps in a
 * fresh cursor.
 */
package com.brarono.pollutionmap.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brarono.pollutionmap.R;
import com.brarono.pollutionmap.database.LocationDatabase;
import com.brarono.pollutionmap.model.CityPollution;
import com.brarono.pollutionmap.util.AppUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SearchActivity extends AppCompatActivity {

    private LocationAdapter historyAdapter;
    /**
     * Holds the dialog from the most recent showInputDialog call, so the keyboard Done handler
     * dismisses the dialog that is currently shown.
     */
    private AlertDialog inputDialog;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        if(getSupportActionBar()!=null){
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Choose a location");

        ListView list = findViewById(R.id.history_list);

        // autoRequery is false, so the list does not refresh when the database changes;
        // refreshHistory has to swap the cursor in by hand.
        historyAdapter = new LocationAdapter(this, LocationDatabase.getInstance(SearchActivity.this).getAllLocations(), false);

        list.setAdapter(historyAdapter);
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the adapter's cursor.
        historyAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;

            case R.id.add:
                // The "add" action opens the city-name dialog; the home button only finishes, so
                // MainActivity sees a cancelled result and keeps its display.
                showInputDialog("Search new city", "Type in the city name you would like to get weather and pollution data for");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows a one-line city input dialog with the given title and message. The same method is
     * reused to report a failed search, so a new dialog and EditText are built on every call.
     */
    private void showInputDialog(String title, String description){
        final EditText searchInput = new EditText(this);
        searchInput.setHint("City name");
        searchInput.setSingleLine();
        searchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Pressing the keyboard's Done key closes the dialog and searches, as the Search button
        // does. Other editor actions are not consumed.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String city = searchInput.getText().toString();
                    inputDialog.dismiss();
                    searchCity(city);
                    return true;
                }
                return false;
            }
        });

        // Pixels per dp. The padding below is given in dp and converted: at density 2.0 the input
        // gets 38 px left, 10 px top, 28 px right and 10 px bottom.
        float density = getResources().getDisplayMetrics().density;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(description);
        builder.setView(searchInput, (int) (19*density), (int) (5*density), (int) (14*density), (int) (5*density));
        // AlertDialog closes itself after a button click, so unlike the Done-key path this handler
        // does not dismiss it.
        builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String city = searchInput.getText().toString();
                searchCity(city);
            }
        });
        builder.setNegativeButton("Cancel", null);
        inputDialog = builder.show();
    }

    /**
     * Geocoding is asynchronous and reports through exactly one of the two callbacks. The text is
     * passed as typed, so an empty name goes to the geocoder unchanged.
     */
    public void searchCity(final String city){
        AppUtils.geocode(city, new AppUtils.AddressCallback() {
            @Override
            public void onAddress(Address address) {
                returnLocation(address.getLatitude(), address.getLongitude());
            }

            @Override
            public void onNoResult() {
                // Reopening the dialog lets the user correct the spelling; the failed name is
                // quoted back in the message.
                showInputDialog("Failed to find city", "Failed to find city named \"" + city + "\".\n\nPlease check the spelling and try again.");
            }
        });
    }

    /**
     * Sets the result that MainActivity's onActivityResult reads under the same two extra keys,
     * and then closes this screen.
     */
    private void returnLocation(double latitude, double longitude){
        Intent data = new Intent();
        data.putExtra("latitude", latitude);
        data.putExtra("longitude", longitude);

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * changeCursor closes the previous cursor, so each call replaces the list's data without
     * leaking the old query.
     */
    public void refreshHistory(){
        Cursor c = LocationDatabase.getInstance(SearchActivity.this).getAllLocations();
        historyAdapter.changeCursor(c);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Binds one stored location per row. Each bind also sets fresh click handlers, so a row view
     * that is reused always acts on the row it currently shows.
     */
    public class LocationAdapter extends CursorAdapter {

        LocationAdapter(Context context, Cursor cursor, boolean autoRequery) {
            super(context, cursor, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Passing false for attachToRoot lets the ListView attach the row itself while still
            // using the parent's layout params.
            return LayoutInflater.from(context).inflate(R.layout.list_item_location, parent, false);
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {

            // The location is built from the cursor's current row here, because the cursor moves
            // on after binding; the listeners below capture this copy.
            final CityPollution data = new CityPollution(cursor);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnLocation(data.getLatitude(), data.getLongitude());
                }
            });

            // Populate fields with extracted properties
            TextView city = view.findViewById(R.id.city);
            TextView state = view.findViewById(R.id.state);
            TextView country = view.findViewById(R.id.country);
            TextView apiId = view.findViewById(R.id.apiId);
            TextView latLong = view.findViewById(R.id.latLong);
            Button deleteButton = view.findViewById(R.id.delete_button);

            // Every child view is null-checked, so a row layout without some of these views still
            // binds the rest.
            if(deleteButton!=null)
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // remove item from db and refresh list view
                        LocationDatabase.getInstance(context).deleteLocation(data);
                        // The list does not requery on its own (autoRequery is false), so it is
                        // reloaded right after the delete.
                        refreshHistory();
                    }
                });

            if(city!=null)
                city.setText(data.getCity());

            if(state!=null)
                state.setText(data.getState());

            if(country!=null)
                country.setText(data.getCountry());

            if(apiId!=null) {
                apiId.setVisibility(View.VISIBLE);
                apiId.setText("station id: " + data.getId());
            }

            if(latLong!=null) {
                latLong.setVisibility(View.VISIBLE);
                latLong.setText("lat: " + data.getLatitude() + ", long: " + data.getLongitude());
            }
        }
    }
}
