/*
 * Tests the two settings toggles. The GPS switch goes through a permission request that is either
 * already granted or answered through Dexter's activity. The ad-free switch depends on a premium
 * flag or on a purchase, where BillingProcessor.testPurchasesGoThrough decides whether purchases
 * succeed and is reset after each test. Results are read back both from the switches and from
 * AppUtils' stored flags.
 */
package com.brarono.pollutionmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.brarono.pollutionmap.AppTest;
import com.brarono.pollutionmap.R;
import com.brarono.pollutionmap.util.AppUtils;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTest {

    /**
     * JUnit makes a new test instance for each method, so this field holds the current test's
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unpaid() {
        BillingProcessor.testPurchasesGoThrough = false;
    }

    /**
     * Idling after setup lets posted start-up work run, so the screen is past the store-loading
     * state checked in the last test.
     */
    private static SettingsActivity start() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Only an ACTION_DOWN event is dispatched, not a click, and the tests expect the switch and
     * the stored flag to change from that press alone.
     */
    private static Switch tap(SettingsActivity activity, int id) {
        Switch toggle = activity.findViewById(id);
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return toggle;
    }

    @Test
    public void gpsTurnsOnWhenThePermissionIsGranted() {
        // The permission is granted up front, so no permission screen opens, and taps simply
        // alternate the switch on and off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsActivity activity = start();

        assertTrue(tap(activity, R.id.use_gps_switch).isChecked());
        assertTrue(AppUtils.isGpsOn(app));

        assertFalse(tap(activity, R.id.use_gps_switch).isChecked());
        assertFalse(AppUtils.isGpsOn(app));
    }

    @Test
    public void gpsStaysOffWhenThePermissionIsPermanentlyDenied() {
        SettingsActivity activity = start();
        tap(activity, R.id.use_gps_switch);

        // Without the permission, the tap starts Dexter's activity. It is built from that intent
        // and answered with PERMISSION_DENIED, after which a toast is expected and both the switch
        // and the flag stay off.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gps permission is required"));
        assertFalse(((Switch) activity.findViewById(R.id.use_gps_switch)).isChecked());
        assertFalse(AppUtils.isGpsOn(app));
    }

    @Test
    public void adFreeNeedsPremiumOrAPurchase() {
        SettingsActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());

        // the billing stand-in answers unpaid
        assertFalse(tap(activity, R.id.ads_off_switch).isChecked());
        assertFalse(AppUtils.isAdFree(app));

        // With premium set directly, the switch is expected to turn on and off without any
        // purchase, and it ends with ad-free false.
        AppUtils.setPremium(app, true);
        assertTrue(tap(activity, R.id.ads_off_switch).isChecked());
        assertFalse(tap(activity, R.id.ads_off_switch).isChecked());
        assertFalse(AppUtils.isAdFree(app));
    }

    @Test
    public void aValidPurchaseSetsPremiumAndAdFree() {
        SettingsActivity activity = start();
        // The flag is set after start but before the tap, so the purchase the tap triggers is
        // expected to succeed and set both flags.
        BillingProcessor.testPurchasesGoThrough = true;

        assertTrue(tap(activity, R.id.ads_off_switch).isChecked());
        assertTrue(AppUtils.isPremium(app));
        assertTrue(AppUtils.isAdFree(app));
    }

    @Test
    public void showsTheStoreErrorUntilBillingIsReady() {
        // Only create() runs, with no idle, so billing is not ready yet. updateUi is called
        // directly to show the store error, and idling afterwards is expected to bring the content
        // up.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).create().get();
        activity.updateUi();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_ll).getVisibility());
        assertEquals(activity.getString(R.string.error_store_failed_to_load), text(activity, R.id.error_message));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());
    }
}
