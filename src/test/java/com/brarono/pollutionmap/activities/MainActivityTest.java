/*
 * Drives MainActivity under Robolectric against the shared stub server. Each test builds the
 * activity, waits for the progress view to leave the screen, and then reads texts, visibilities,
 * started intents, dialogs or the history database. Later loads reuse the same activity through
 * loadLocation, and the stub's answers are steered with server.keysOverride and system properties,
 * which AppTest resets after each test. Analytics events are checked through ShadowLog entries
 * under the FirebaseAnalytics tag.
 */
package com.brarono.pollutionmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brarono.pollutionmap.AppTest;
import com.brarono.pollutionmap.R;
import com.brarono.pollutionmap.database.LocationDatabase;
import com.brarono.pollutionmap.model.CityPollution;
import com.brarono.pollutionmap.util.AppUtils;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /**
     * setup() takes the activity through resume, which starts the first load, and waitLoaded
     * returns only once the progress view is no longer visible, so callers see finished results.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitLoaded(activity);
        return activity;
    }

    /**
     * Reloads on the existing activity instead of building a new one, so the screen and the saved
     * history carry over between loads in one test.
     */
    private void load(MainActivity activity, double[] location) {
        activity.loadLocation(location);
        waitLoaded(activity);
    }

    /**
     * Reads the newest entry logged under the analytics tag, and throws IndexOutOfBoundsException
     * if nothing was logged there.
     */
    private static String lastLog() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").get(ShadowLog.getLogsForTag("FirebaseAnalytics").size() - 1).msg;
    }

    /**
     * With GPS off, the default load is expected to show the station the stub places near the
     * caller and to store exactly one history row for it.
     */
    @Test
    public void showsTheStationNearTheCallersIpAndSavesIt() {
        MainActivity activity = start();

        assertEquals("Los Angeles", text(activity, R.id.city_tv));
        assertEquals("USA", text(activity, R.id.country_tv));
        assertEquals("station: 101\n(nearest reporting station)", text(activity, R.id.location_name_exp_tv));
        assertEquals("42", text(activity, R.id.AQI_value_tv));
        assertEquals("Good", text(activity, R.id.quality_tv));
        assertEquals("61%", text(activity, R.id.humidity));
        assertEquals("24.0 °C", text(activity, R.id.temperature));
        assertEquals("1013.0 mb", text(activity, R.id.pressure));
        assertEquals("5.8 km/h WSW", text(activity, R.id.wind_vector));
        // Only the date prefix is compared, and the text after the dash is left unchecked.
        assertTrue(text(activity, R.id.last_updated_tv).startsWith("Last updated 08/01/2019 - "));

        Cursor history = LocationDatabase.getInstance(activity).getAllLocations();
        assertTrue(history.moveToFirst());
        assertEquals("Los Angeles", new CityPollution(history).getCity());
        assertEquals(1, history.getCount());
    }

    /**
     * The GPS flag and a simulated fix are set before start(), so the first load is expected to
     * use these coordinates, which the stub answers with Paris.
     */
    @Test
    public void usesTheLastKnownLocationWhenGpsIsOn() {
        Context app = RuntimeEnvironment.getApplication();
        AppUtils.setGpsOn(app, true);
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(paris);

        assertEquals("Paris", text(start(), R.id.city_tv));
    }

    /**
     * Trace: with "unpaid,limited" the keys run limited then unpaid, so the last answer comes from
     * unpaid and shows the generic API Error title. With "limited,unpaid" the run ends on limited
     * and shows the limit-exceeded title.
     */
    @Test
    public void triesTheKeysFromLastToFirstOn402And403() {
        MainActivity activity = start();

        // the last error shown comes from the first key
        server.keysOverride = "unpaid,limited";
        load(activity, null);
        assertEquals("API Error", text(activity, R.id.error_title));

        server.keysOverride = "limited,unpaid";
        load(activity, null);
        assertEquals(activity.getString(R.string.api_limit_exceeded), text(activity, R.id.error_title));
    }

    /**
     * One activity goes through three failures in turn: coordinates the stub has no city for, a
     * stub folder that does not exist, and a firebase.storage.url pointing at a path the server
     * does not serve. Each is expected to give its own title and text.
     */
    @Test
    public void showsAnErrorPanelForEachFailure() {
        MainActivity activity = start();

        load(activity, new double[]{64.15, -21.94});
        // Both visibilities are checked, so the error panel is expected to replace the content
        // rather than sit over it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content).getVisibility());
        assertEquals(activity.getString(R.string.location_not_found), text(activity, R.id.error_title));

        // The test expects the missing stub folder to surface as a network error carrying code
        // 500.
        System.setProperty("stubs.dir", "no-such-folder");
        server.keysOverride = "good";
        load(activity, null);
        assertEquals(activity.getString(R.string.network_error), text(activity, R.id.error_title));
        assertTrue(text(activity, R.id.error_description).startsWith("An unknown error occurred with code: 500"));

        // Unlike the 500 case, this failure is expected to show the generic connection advice with
        // no code.
        System.setProperty("firebase.storage.url", server.url() + "missing/");
        load(activity, null);
        assertEquals(activity.getString(R.string.network_error), text(activity, R.id.error_title));
        assertEquals("Please check your internet connection and try again.", text(activity, R.id.error_description));
    }

    @Test
    public void tappingTheContentSwitchesUnits() {
        MainActivity activity = start();
        View content = activity.findViewById(R.id.content);

        // One tap switches units. For example, 24 °C becomes 75.2 °F (24 × 9 / 5 + 32), 5.8 km/h
        // becomes 3.6 mph (5.8 / 1.609), and pressure keeps 1013.0 with only its unit label
        // changed.
        content.performClick();
        assertEquals("75.2 °F", text(activity, R.id.temperature));
        assertEquals("3.6 mph WSW", text(activity, R.id.wind_vector));
        assertEquals("1013.0 hPa", text(activity, R.id.pressure));

        // A second tap is expected to restore metric, so the units toggle between two states.
        content.performClick();
        assertEquals("24.0 °C", text(activity, R.id.temperature));
    }

    /**
     * The first share tap happens before waitLoaded, when no activity is expected to start. After
     * loading, a chooser wrapping a send intent is expected, and its text opens with the city, AQI
     * and label.
     */
    @Test
    public void sharesTheCityAndItsAqiOnceLoaded() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.share).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        waitLoaded(activity);
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("The air quality index in Los Angeles is currently 42 (Good)."));
    }

    @Test
    public void drawerOpensAboutSupportSettingsAndContact() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The drawer opens by animation, so a single idle is not enough. Each pass advances the
        // clock by 100 ms and calls computeScroll to move the drawer a step, until it reports open
        // or waitFor's ten seconds run out.
        waitFor(() -> {
            // the drawer slides in as frames pass
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });

        activity.findViewById(R.id.menu_about).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The About screen is built from the very intent the drawer started, and its version label
        // is checked.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version 1.0", text(aboutActivity, R.id.version_tv));

        activity.findViewById(R.id.menu_support).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.menu_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.menu_contact).performClick();
        // The contact item opens a dialog. Pressing its positive button is expected to start a
        // mailto intent and log "RAB action=yes", and idle runs the posted work first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mailto:contact@mail.example", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(lastLog().startsWith("RAB action=yes"));
    }

    /**
     * The launch count carries across activity instances within one test. No dialog is expected
     * after two starts, and the rating dialog appears on the third, where the negative button logs
     * "RTA action=no".
     */
    @Test
    public void asksForARatingOnTheThirdLaunch() {
        start();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastLog().startsWith("RTA action=no"));
    }

    @Test
    public void showsABannerUnlessAdFree() {
        // The banner is checked after a pause and a resume, and exactly one AdView child is
        // expected in the container.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitLoaded(controller.get());
        controller.pause().resume();
        ViewGroup ads = controller.get().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);

        // With the ad-free flag set before a fresh start, the container is expected to be gone and
        // empty.
        AppUtils.setAdFree(RuntimeEnvironment.getApplication(), true);
        ads = start().findViewById(R.id.adView);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
    }

    /**
     * showData is private, so it is called by reflection with a minimal reading holding only
     * coordinates, a timestamp and aqius. Trace for aqi 151, band 4: the label is aqi_unhealthy,
     * the AQI text takes colour aqUs4, segments 1 to 4 are at alpha 255, and segments 5 and 6 are
     * dimmed.
     */
    @Test
    public void aqiBandsPickLabelColourAndLitSegments() throws Exception {
        MainActivity activity = start();
        // getDeclaredMethod needs the exact parameter types, and it throws NoSuchMethodException
        // if showData's signature changes.
        Method showData = MainActivity.class.getDeclaredMethod("showData", CityPollution.class, boolean.class);
        showData.setAccessible(true);
        int[] segments = {R.id.meter_seg_1, R.id.meter_seg_2, R.id.meter_seg_3, R.id.meter_seg_4, R.id.meter_seg_5, R.id.meter_seg_6};
        int[] colours = {R.color.aqUs1, R.color.aqUs2, R.color.aqUs3, R.color.aqUs4, R.color.aqUs5, R.color.aqUs6};
        int[] labels = {R.string.aqi_low, R.string.aqi_moderate, R.string.aqi_unhealthy_sensitive, R.string.aqi_unhealthy, R.string.aqi_very_unhealthy, R.string.aqi_hazardous};
        // {aqi, band}: each band's edges
        int[][] cases = {{0, 1}, {50, 1}, {51, 2}, {100, 2}, {101, 3}, {150, 3}, {151, 4}, {200, 4}, {201, 5}, {300, 5}, {301, 6}, {500, 6}};
        for (int[] c : cases) {
            showData.invoke(activity, new CityPollution(new JSONObject("{\"data\":{\"location\":{\"coordinates\":[0,0]},\"current\":{\"weather\":{\"ts\":\"2019-08-01T13:00:00.000Z\"},\"pollution\":{\"aqius\":" + c[0] + "}}}}")), false);
            int band = c[1];
            assertEquals("aqi " + c[0], activity.getString(labels[band - 1]), text(activity, R.id.quality_tv));
            assertEquals(ContextCompat.getColor(activity, colours[band - 1]), ((TextView) activity.findViewById(R.id.AQI_value_tv)).getCurrentTextColor());
            for (int i = 0; i < 6; i++) {
                int alpha = ((ColorDrawable) activity.findViewById(segments[i]).getBackground()).getAlpha();
                // dimmed segments read back 39 or 40
                assertEquals("aqi " + c[0] + " segment " + (i + 1), i < band, alpha == 255);
                assertTrue(alpha == 255 || alpha <= 40);
            }
        }
        // 501 lies above the top band edge of 500, and the label is expected to be empty.
        assertEquals("", AppUtils.getAqiLabel(activity, 501));
    }
}
