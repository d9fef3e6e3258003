/*
 * Checks three AppUtils helpers: mapping degrees to compass names, splitting the stored API keys,
 * and parsing a raw AirVisual reply into a CityPollution.
 */
package com.brarono.pollutionmap.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.brarono.pollutionmap.model.CityPollution;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void compassSectorsIncludeTheirUpperEdge() {
        // The sectors are 22.5° wide and centred on each direction, and each one includes its
        // upper edge. So 11.25 is still N while 11.26 is NNE, and 348.75 is NNW while 348.76 is N.
        // Values below 0, above 360, and NaN give "".
        double[] degrees = {0, 11.25, 11.26, 33.75, 180, 191.25, 191.26, 348.75, 348.76, 360, -0.1, 360.1, Double.NaN};
        String[] names = {"N", "N", "NNE", "NNE", "S", "S", "SSW", "NNW", "N", "N", "", "", ""};
        for (int i = 0; i < degrees.length; i++) {
            assertEquals("at " + degrees[i], names[i], AppUtils.getCompassDirection(degrees[i]));
        }
    }

    @Test
    public void apiKeysSplitOnCommas() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored, the result is one empty string, not an empty array.
        assertArrayEquals(new String[]{""}, AppUtils.getApiKeys(context));
        AppUtils.setApiKeys(context, "a, b,c");
        // Spaces are kept, so " b" keeps its leading blank and no trimming takes place.
        assertArrayEquals(new String[]{"a", " b", "c"}, AppUtils.getApiKeys(context));
    }

    @Test
    public void readingFromTheApiTakesLongitudeFirst() throws Exception {
        // The coordinates [-118.25, 34.05] are longitude first. tp 20 is expected as 68.0 °F (20 ×
        // 9 / 5 + 32), and text that is not JSON is expected to give null.
        CityPollution reading = AppUtils.parsePollutionData("{\"data\":{\"api_id\":3,\"location\":{\"coordinates\":[-118.25,34.05]},"
                + "\"current\":{\"weather\":{\"ts\":\"2019-08-01T13:00:00.000Z\",\"tp\":20,\"ws\":7.6,\"pr\":1000},\"pollution\":{\"aqius\":42}}}}");
        assertEquals(34.05, reading.getLatitude(), 0);
        assertEquals(-118.25, reading.getLongitude(), 0);
        assertEquals("7.6 mph", reading.getWindSpeedMphText());
        assertEquals("68.0 °F", reading.getTemperatureFText());
        assertEquals(1564664400000L, reading.getLastUpdated());
        assertEquals(null, AppUtils.parsePollutionData("not json"));
    }
}
