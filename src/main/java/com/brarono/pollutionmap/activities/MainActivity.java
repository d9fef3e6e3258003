/*
 * Shows air-quality and weather readings for one location, with a side navigation drawer, a share
 * button and a banner ad. loadLocation first fetches API keys through AppUtils, then fetches
 * pollution data for a coordinate pair. A coordinate pair comes from SearchActivity through
 * onActivityResult; with none, null is passed. A successful result is saved to LocationDatabase,
 * kept in currentData and drawn by showData. Failures fill the error layout instead. showOnly
 * ensures that the progress bar, the error layout or the content is visible at a time. Tapping the
 * content redraws the same data in the other unit system, and sharing reads the same currentData.
 */
package com.brarono.pollutionmap.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brarono.pollutionmap.R;
import com.brarono.pollutionmap.database.LocationDatabase;
import com.brarono.pollutionmap.model.CityPollution;
import com.brarono.pollutionmap.util.ResultCallback;
import com.brarono.pollutionmap.util.AppUtils;
import com.brarono.rating.callbacks.RatingCallback;
import com.brarono.rating.managers.RatingManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private ActionBarDrawerToggle drawerToggle;
    /**
     * Root of the readings layout, and also the tap target that switches units; most value
     * TextViews are looked up inside it.
     */
    private View contentView;
    private ProgressBar progressBar;

    private LinearLayout errorLayout;
    private TextView errorTitle, errorDescription;

    private TextView cityTv, locationNameTv, countryTv, qualityTv, humidityTv, temperatureTv, aqiValueTv, pressureTv, windVectorTv, lastUpdatedTv;
    private View meterSegment1, meterSegment2, meterSegment3, meterSegment4, meterSegment5, meterSegment6;

    /**
     * Last successfully loaded result, null until the first fetch succeeds; the share button and
     * the unit toggle both do nothing while it is null, and each later successful load replaces
     * it.
     */
    private CityPollution currentData;

    /**
     * Unit system for the next showData call; it is flipped only by tapping the content and is
     * also applied to every later load in this activity instance.
     */
    private boolean useImperialUnits = false;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with ViewPump lets its interceptors act on every view this
        // activity inflates, so the wrap has to happen here before any layout is set.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, otherwise they all return
        // null.
        setContentView(R.layout.activity_main);

        // Enabling the home button gives the drawer toggle an action bar item to react to in
        // onOptionsItemSelected.
        if(getSupportActionBar()!=null){
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The launch is recorded before the dialog check, so the check sees a count that includes
        // this launch; the arguments to showRateDialogIfNeeded are passed as they stand.
        RatingManager.getInstance().trackLaunch(this);
        // Each of the three outcomes logs the same "RTA" event and differs only in the action
        // value: yes, no or cancel. The event also carries the current launch count and the days
        // since install, both as strings.
        RatingManager.getInstance().showRateDialogIfNeeded(this, Long.MAX_VALUE, 3, false, new RatingCallback() {
            @Override
            public void onConfirm() {
                // YES
                Bundle params = new Bundle();
                params.putString("action", "yes");
                params.putString("launch_times", String.valueOf(RatingManager.getInstance().getLaunchCount(MainActivity.this)));
                params.putString("install_days", String.valueOf(AppUtils.getDaysSinceInstall(MainActivity.this)));
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("RTA", params);
            }

            @Override
            public void onDismiss() {
                Bundle params = new Bundle();
                params.putString("action", "no");
                params.putString("launch_times", String.valueOf(RatingManager.getInstance().getLaunchCount(MainActivity.this)));
                params.putString("install_days", String.valueOf(AppUtils.getDaysSinceInstall(MainActivity.this)));
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("RTA", params);
            }

            @Override
            public void onCancel() {
                Bundle params = new Bundle();
                params.putString("action", "cancel");
                params.putString("launch_times", String.valueOf(RatingManager.getInstance().getLaunchCount(MainActivity.this)));
                params.putString("install_days", String.valueOf(AppUtils.getDaysSinceInstall(MainActivity.this)));
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("RTA", params);
            }
        });

        // content layouts
        contentView = findViewById(R.id.content);
        progressBar = findViewById(R.id.progress);
        errorLayout = findViewById(R.id.error_layout);
        errorTitle = findViewById(R.id.error_title);
        errorDescription = findViewById(R.id.error_description);

        // navdrawer
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        LinearLayout menuAbout = findViewById(R.id.menu_about);
        LinearLayout menuSupport = findViewById(R.id.menu_support);
        LinearLayout menuSettings = findViewById(R.id.menu_settings);
        LinearLayout menuContact = findViewById(R.id.menu_contact);
        ImageButton shareBtn = findViewById(R.id.share);

        // value layouts
        cityTv = contentView.findViewById(R.id.city_tv);
        countryTv = contentView.findViewById(R.id.country_tv);
        // Looked up from the whole activity rather than from contentView, so this view can sit
        // outside the content layout.
        locationNameTv = findViewById(R.id.location_name_exp_tv);
        qualityTv = contentView.findViewById(R.id.quality_tv);
        humidityTv = contentView.findViewById(R.id.humidity);
        temperatureTv = contentView.findViewById(R.id.temperature);
        aqiValueTv = contentView.findViewById(R.id.AQI_value_tv);
        pressureTv = contentView.findViewById(R.id.pressure);
        windVectorTv = contentView.findViewById(R.id.wind_vector);
        lastUpdatedTv = contentView.findViewById(R.id.last_updated_tv);

        // get meter segments
        meterSegment1 = contentView.findViewById(R.id.meter_seg_1);
        meterSegment2 = contentView.findViewById(R.id.meter_seg_2);
        meterSegment3 = contentView.findViewById(R.id.meter_seg_3);
        meterSegment4 = contentView.findViewById(R.id.meter_seg_4);
        meterSegment5 = contentView.findViewById(R.id.meter_seg_5);
        meterSegment6 = contentView.findViewById(R.id.meter_seg_6);

        // The About, Settings and Contact drawer entries stay inside the app; Support opens an
        // external page in a browser.
        menuAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
            }
        });

        menuSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an http(s) Uri lets the system pick a browser to open the page.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.patreon.com/example"));
                startActivity(browserIntent);
            }
        });

        menuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        menuContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the "RAB" event with the same three action values and the same launch and
                // install parameters as the rating dialog; the number passed is used as it stands.
                RatingManager.getInstance().showContactDialog(MainActivity.this, 4, "contact@mail.example", new RatingCallback() {
                    @Override
                    public void onConfirm() {
                        // YES
                        Bundle params = new Bundle();
                        params.putString("action", "yes");
                        params.putString("launch_times", String.valueOf(RatingManager.getInstance().getLaunchCount(MainActivity.this)));
                        params.putString("install_days", String.valueOf(AppUtils.getDaysSinceInstall(MainActivity.this)));
                        FirebaseAnalytics.getInstance(MainActivity.this).logEvent("RAB", params);
                    }

                    @Override
                    public void onDismiss() {
                        Bundle params = new Bundle();
                        params.putString("action", "no");
                        params.putString("launch_times", String.valueOf(RatingManager.getInstance().getLaunchCount(MainActivity.this)));
                        params.putString("install_days", String.valueOf(AppUtils.getDaysSinceInstall(MainActivity.this)));
                        FirebaseAnalytics.getInstance(MainActivity.this).logEvent("RAB", params);
                    }

                    @Override
                    public void onCancel() {
                        Bundle params = new Bundle();
                        params.putString("action", "cancel");
                        params.putString("launch_times", String.valueOf(RatingManager.getInstance().getLaunchCount(MainActivity.this)));
                        params.putString("install_days", String.valueOf(AppUtils.getDaysSinceInstall(MainActivity.this)));
                        FirebaseAnalytics.getInstance(MainActivity.this).logEvent("RAB", params);
                    }
                });
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nothing to share until data has been loaded
                if(currentData==null)
                    return;

                // Builds a plain-text message from the current city, its US AQI number and that
                // number's label. For example, a city at AQI 42 gives "... is currently 42
                // (label)", where the label comes from AppUtils.getAqiLabel.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "The air quality index in " + currentData.getCity() + " is currently " + currentData.getAqiUs() + " ("+ AppUtils.getAqiLabel(MainActivity.this, currentData.getAqiUs()) +"). " +
                        "For more stats download Air Quality Index Near Me https://play.google.com/store/apps/details?id=com.example.aqi&hl=en_US");
                sendIntent.setType("text/plain");

                // A null title gives the chooser its default heading; the chooser lets the user
                // pick any app that accepts text/plain.
                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);
            }
        });

        // No toolbar and zero string resources are passed, so the toggle works through the action
        // bar home button without accessibility descriptions.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Rebuilding the options menu on every open and close lets the menu reflect the
                // drawer state.
                invalidateOptionsMenu(); // call onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };

        // Without registering the toggle as a listener, the drawer's open and close callbacks
        // above would never run and the toggle icon would not follow the drawer.
        drawerLayout.addDrawerListener(drawerToggle);

        // Tapping the readings switches between metric and imperial and redraws from currentData,
        // with no new network request. Before the first successful load, taps are ignored.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentData!=null){
                    useImperialUnits = !useImperialUnits;
                    // refresh view
                    showData(currentData, useImperialUnits);
                }
            }
        });

        // A null location asks AppUtils.fetchPollution for its default location. Search results pass an
        // explicit coordinate pair instead.
        loadLocation(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume. In the non-pro branch the earlier AdView is removed and a new one
        // added.
        LinearLayout adContainer = findViewById(R.id.adView);
        // This is read on each resume, so a change to the ad-free state made elsewhere, for
        // example in SettingsActivity, shows up on return.
        boolean isPro = AppUtils.isAdFree(this);

        if(!isPro){
            adContainer.setVisibility(View.VISIBLE);

            AdView adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_unit_id));
            // Clearing the container first keeps exactly one AdView in it, even though this code
            // runs on every resume.
            adContainer.removeAllViews();
            adContainer.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            // The size is set after the view is attached and before loadAd, because the ad can
            // only load once both the unit id and the size are set.
            adView.setAdSize(AppUtils.getAdSize(this));
            adView.loadAd(adRequest);
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first, so the home button opens and closes the drawer
        // instead of reaching the switch below.
        if(drawerToggle.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()){
            case R.id.search:
                // Request code 1 is the value onActivityResult checks to recognise the reply from
                // SearchActivity.
                startActivityForResult(new Intent(this, SearchActivity.class), 1);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes, and cancelled searches such as a back press, leave the
        // current display untouched.
        if(requestCode==1 && resultCode== RESULT_OK){

            // A missing extra reads as 0, so a reply without coordinates would load the point at
            // latitude 0, longitude 0. SearchActivity's returnLocation always sets both extras.
            final double[] location = {
                data.getDoubleExtra("latitude", 0),
                    data.getDoubleExtra("longitude", 0)
            };

            loadLocation(location);
        }
    }

    /**
     * Loads readings for the location given as {latitude, longitude}, or for AppUtils' default
     * location when it is null. The two steps are nested: the pollution request only starts after
     * the key fetch reports success. A failure at either step ends in the error layout. It may be
     * called again while a load is running; whichever callback arrives last decides what is shown.
     */
    public void loadLocation(final double[] location){
        // The spinner replaces both the content and any earlier error until one of the callbacks
        // below swaps it out.
        showOnly(progressBar);
        
        AppUtils.fetchApiKeys(this, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                AppUtils.fetchPollution(MainActivity.this, location, new AppUtils.PollutionCallback() {
                    @Override
                    public void onSuccess(CityPollution data) {

                        // The location is stored in history before it is displayed, so it shows up
                        // in SearchActivity's list even if the user never switches units or
                        // shares.
                        LocationDatabase.getInstance(MainActivity.this).saveLocation(data);

                        currentData = data;
                        showData(currentData, useImperialUnits);
                    }

                    @Override
                    public void onError(int errorId, String errDescription) {

                        // errorId is matched against HTTP-style status codes, plus 0 for no
                        // connection. Each branch shows the error layout and sets its own title
                        // and description text.
                        switch (errorId){

                            case 404: // NOT FOUND
                                showOnly(errorLayout);
                                errorTitle.setText(R.string.location_not_found);
                                errorDescription.setText("There is no pollution station near this location.\n\nPlease enter a different location and try again.\n" +
                                        "\nAir Visual's data varies by geographic region. Some areas only have pollution data for major cities. See https://airvisual.com/ for more info.");
                                break;

                            case 403: // FORBIDDEN
                                showOnly(errorLayout);
                                errorTitle.setText(R.string.api_limit_exceeded);
                                errorDescription.setText("Unfortunately our request limit has been exceeded.\n\nPlease try again in a few minutes.");
                                break;

                            case 402: // PAYMENT REQUIRED
                                showOnly(errorLayout);
                                errorTitle.setText("API Error");
                                errorDescription.setText("Requesting data from Air Visual has failed. Please try again.");
                                break;

                            // 0 is the code this switch treats as no network, and it gets the same
                            // wording as a failed key fetch.
                            case 0: // NO NETWORK
                                showOnly(errorLayout);
                                errorTitle.setText(R.string.network_error);
                                errorDescription.setText("Please check your internet connection and try again.");
                                break;

                            // Any other code, such as 500, is shown with its number in the text so
                            // it can be reported through the contact form.
                            default:
                                // UNKNOWN ERROR
                                showOnly(errorLayout);
                                errorTitle.setText(R.string.network_error);
                                errorDescription.setText("An unknown error occurred with code: " + errorId + "\n\nPlease contact us via our contact form in the sidebar");
                                break;
                        }
                    }
                });
            }

            @Override
            public void onError(Object data) {
                // A failed key fetch never reaches the pollution request and is always shown as a
                // connection problem, whatever the cause.
                showOnly(errorLayout);
                errorTitle.setText(R.string.network_error);
                errorDescription.setText("Please check your internet connection and try again.");
            }
        });
    }

    /**
     * Fills every reading view from data in the requested unit system and makes the content
     * visible. It relies on the views having been looked up in onCreate, so it can only run after
     * that.
     */
    private void showData(CityPollution data, boolean showImperialUnits){
        showOnly(contentView);

        // The US AQI value picks both the text colour and how many of the six meter segments are
        // fully opaque; the other segments are dimmed to alpha 40 out of 255.
        int aqi = data.getAqiUs();

        qualityTv.setText(AppUtils.getAqiLabel(this, aqi));

        int color1 = ContextCompat.getColor(this, R.color.aqUs1);
        int color2 = ContextCompat.getColor(this, R.color.aqUs2);
        int color3 = ContextCompat.getColor(this, R.color.aqUs3);
        int color4 = ContextCompat.getColor(this, R.color.aqUs4);
        int color5 = ContextCompat.getColor(this, R.color.aqUs5);
        int color6 = ContextCompat.getColor(this, R.color.aqUs6);

        // The bands are checked in order, and each higher band lights one more segment. For
        // example, aqi 120 fails the first two checks and matches 101 to 150, so the value turns
        // colour 3 and segments 1 to 3 are lit. Any value that none of the checks accept falls to
        // the last branch, which lights all six segments.
        if (AppUtils.isInRange(aqi, 0, 50)){ // GOOD
            aqiValueTv.setTextColor(color1);
            meterSegment1.getBackground().setAlpha(255);
            meterSegment2.getBackground().setAlpha(40);
            meterSegment3.getBackground().setAlpha(40);
            meterSegment4.getBackground().setAlpha(40);
            meterSegment5.getBackground().setAlpha(40);
            meterSegment6.getBackground().setAlpha(40);

        } else if (AppUtils.isInRange(aqi, 51, 100)){ // MODERATE
            aqiValueTv.setTextColor(color2);
            meterSegment1.getBackground().setAlpha(255);
            meterSegment2.getBackground().setAlpha(255);
            meterSegment3.getBackground().setAlpha(40);
            meterSegment4.getBackground().setAlpha(40);
            meterSegment5.getBackground().setAlpha(40);
            meterSegment6.getBackground().setAlpha(40);

        } else if (AppUtils.isInRange(aqi, 101, 150)){ // UNHEALTHY FOR SOME
            aqiValueTv.setTextColor(color3);
            meterSegment1.getBackground().setAlpha(255);
            meterSegment2.getBackground().setAlpha(255);
            meterSegment3.getBackground().setAlpha(255);
            meterSegment4.getBackground().setAlpha(40);
            meterSegment5.getBackground().setAlpha(40);
            meterSegment6.getBackground().setAlpha(40);

        } else if (AppUtils.isInRange(aqi, 151, 200)){ // UNHEALTHY
            aqiValueTv.setTextColor(color4);
            meterSegment1.getBackground().setAlpha(255);
            meterSegment2.getBackground().setAlpha(255);
            meterSegment3.getBackground().setAlpha(255);
            meterSegment4.getBackground().setAlpha(255);
            meterSegment5.getBackground().setAlpha(40);
            meterSegment6.getBackground().setAlpha(40);

        } else if (AppUtils.isInRange(aqi, 201, 300)){ // VERY UNHEALTHY
            aqiValueTv.setTextColor(color5);
            meterSegment1.getBackground().setAlpha(255);
            meterSegment2.getBackground().setAlpha(255);
            meterSegment3.getBackground().setAlpha(255);
            meterSegment4.getBackground().setAlpha(255);
            meterSegment5.getBackground().setAlpha(255);
            meterSegment6.getBackground().setAlpha(40);

        } else { // HAZARDOUS
            aqiValueTv.setTextColor(color6);
            meterSegment1.getBackground().setAlpha(255);
            meterSegment2.getBackground().setAlpha(255);
            meterSegment3.getBackground().setAlpha(255);
            meterSegment4.getBackground().setAlpha(255);
            meterSegment5.getBackground().setAlpha(255);
            meterSegment6.getBackground().setAlpha(255);

        }

        cityTv.setText(data.getCity());
        countryTv.setText(data.getCountry());
        // The station id is shown as the location name, followed by a fixed note on a second line.
        locationNameTv.setText("station: " + data.getId() + "\n(nearest reporting station)");
        aqiValueTv.setText(String.valueOf(data.getAqiUs()));
        humidityTv.setText(data.getHumidity() + "%");

        // Pressure formatting takes the unit flag itself, while wind speed and temperature each
        // choose between two getters below.
        String pressureStr = data.getPressureText(showImperialUnits);
        String temperatureStr;
        String windSpeedStr;

        // Imperial uses mph and Fahrenheit; metric uses km/h and Celsius.
        if(showImperialUnits){
            windSpeedStr = data.getWindSpeedMphText();
            temperatureStr = data.getTemperatureFText();
        } else {
            windSpeedStr = data.getWindSpeedKmhText();
            temperatureStr = data.getTemperatureCText();
        }

        // The wind direction value is turned into a compass label by AppUtils and placed after the
        // speed, separated by a space.
        windVectorTv.setText(windSpeedStr + " " + AppUtils.getCompassDirection(data.getWindDirection()));
        temperatureTv.setText(temperatureStr);
        pressureTv.setText(pressureStr);

        // The pattern gives month/day/year and a 12-hour time with an AM/PM marker, using the
        // device's default locale for the marker text.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy - hh:mm aa", Locale.getDefault());
        lastUpdatedTv.setText("Last updated " + sdf.format(data.getLastUpdatedDate()));
    }

    /**
     * Hides all three state views and then shows the given one, so the caller's view ends up
     * visible even if it was hidden a moment before.
     */
    private void showOnly(View view){
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }
}
