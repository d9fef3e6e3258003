/*
 * Runs the settings screen with two toggles, GPS lookup and ad removal, backed by flags kept
 * through AppUtils. onCreate wires both switches and then calls initBilling(true), which shows the
 * progress bar and creates a BillingProcessor. The processor's ready and history-restored
 * callbacks both call updateUi, which swaps in the content or error view and rebuilds the product
 * list. The purchase path runs from the ad switch's touch handler to BillingProcessor.purchase,
 * then through onActivityResult into the handler, and ends in this class's onProductPurchased,
 * which checks the purchase and sets the premium and ad-free flags. showOnlyView keeps one of the
 * progress, content and error views visible.
 */
package com.brarono.pollutionmap.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.brarono.pollutionmap.R;
import com.brarono.pollutionmap.model.PurchaseItem;
import com.brarono.pollutionmap.util.AppUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Rebuilt by updateUi each time billing reports ready; the ad switch's touch handler buys the
     * first entry, so it is only usable after updateUi has added a product.
     */
    private ArrayList<PurchaseItem> items;

    // IAB
    private BillingProcessor billingProcessor;

    private static final String merchantId = null;
    /**
     * Evaluated once when the class loads and handed, with merchantId, to the BillingProcessor
     * constructor in initBilling.
     */
    private static final String licenseKey = AppUtils.getBillingPublicKey();

    private View contentView;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private TextView errorTitle;
    private TextView errorMessage;

    private Switch adsOffSwitch;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so views inflated by this activity pass through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Set back arrow
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle("Settings");

        // Views
        contentView = findViewById(R.id.content);
        errorLayout = findViewById(R.id.error_ll);
        errorTitle = findViewById(R.id.error_title);
        errorMessage = findViewById(R.id.error_message);
        progressBar = findViewById(R.id.progress);
        adsOffSwitch = findViewById(R.id.ads_off_switch);
        Switch gpsSwitch = findViewById(R.id.use_gps_switch);

        // Settings
        gpsSwitch.setChecked(AppUtils.isGpsOn(this));

        // A touch listener that returns true consumes the touch, so the switch never toggles
        // itself. Its checked state changes only through the setChecked calls below, after the
        // stored flag changes. Acting on ACTION_DOWN alone gives one decision per touch.
        adsOffSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Turning ads back on needs no purchase; turning them off reuses a purchase
                    // already recorded by setPremium, and only a non-premium user reaches the
                    // purchase flow.
                    if (AppUtils.isAdFree(SettingsActivity.this)) {
                        AppUtils.setAdFree(SettingsActivity.this, false);
                        adsOffSwitch.setChecked(false);
                    } else {
                        // if app IAB is premium, then enable adfree without consequence
                        if (AppUtils.isPremium(SettingsActivity.this)) {
                            AppUtils.setAdFree(SettingsActivity.this, true);
                            adsOffSwitch.setChecked(true);
                        } else {
                            // not premium yet: start the purchase flow
                            billingProcessor.purchase(SettingsActivity.this, items.get(0).getProductId());
                        }
                    }
                }
                return true;
            }
        });

        // Same pattern as the ad switch: the switch stays off until the permission is actually
        // granted.
        gpsSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (AppUtils.isGpsOn(SettingsActivity.this)) {
                        AppUtils.setGpsOn(SettingsActivity.this, false);
                        gpsSwitch.setChecked(false);
                    } else {
                        // GPS lookup needs the fine location permission first
                        Dexter.withActivity(SettingsActivity.this)
                                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                .withListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted(PermissionGrantedResponse response) {
                                        // Runs only after the system reports the grant, so the
                                        // stored flag and the switch change together.
                                        AppUtils.setGpsOn(SettingsActivity.this, true);
                                        gpsSwitch.setChecked(true);
                                    }

                                    @Override
                                    public void onPermissionDenied(PermissionDeniedResponse response) {
                                        // A plain denial leaves the switch off silently; only a
                                        // permanent denial gets a toast, because the system dialog
                                        // will no longer appear.
                                        if (response.isPermanentlyDenied()) {
                                            String msg = "Gps permission is required to enable Gps based lookup. Please enable it in your phone's settings app for " + getString(R.string.app_name);
                                            Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                        // Continues the request without showing a rationale, so
                                        // the system permission dialog is shown again.
                                        token.continuePermissionRequest();
                                    }
                                }).onSameThread().check();
                    }
                }
                return true;
            }
        });

        // start loading products
        initBilling(true);
    }

    // Set action for click on toolbar back item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingProcessor sees the result first; results that it does not handle fall through to
        // the superclass.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // The processor is created in initBilling, which onCreate calls; release disconnects it
        // from the billing service.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    /**
     * With showProgress true the spinner stays up until updateUi swaps views. An existing
     * processor refreshes the screen at once; a new one waits for onBillingInitialized or
     * onPurchaseHistoryRestored.
     */
    public void initBilling(boolean showProgress) {

        if(showProgress){
            showOnlyView(progressBar);
        }

        // if already initialized, re-update the ui
        if(billingProcessor != null){
            updateUi();
        } else {
            // generate billing processor object connected to apps in play store
            billingProcessor = new BillingProcessor(this, licenseKey, merchantId, new BillingProcessor.IBillingHandler() {

                @Override
                public void onProductPurchased(String productId, TransactionDetails details) {
                    // The SettingsActivity.this qualifier is required: an unqualified call would
                    // resolve to this handler's own method and recurse forever.
                    SettingsActivity.this.onProductPurchased(productId, details);
                }

                @Override
                public void onBillingError(int errorCode, Throwable error) {
                    // billing errors, including a cancelled purchase dialog, are ignored
                }

                @Override
                public void onBillingInitialized() {
                    /*
                     * Called when BillingProcessor was initialized and it's ready to purchase
                     */
                    updateUi();
                }

                @Override
                public void onPurchaseHistoryRestored() {
                    /*
                     * Called when purchase history was restored and the list of all owned PRODUCT ID's
                     * was loaded from Google Play
                     */
                    updateUi();
                }
            });
        }
    }

    /**
     * Example: if the store returns a listing for "aqipremium" and the owned list contains it, the
     * premium flag is set and one owned item is added. If there is no listing, items stays empty.
     * An uninitialized processor shows the store error instead.
     */
    public void updateUi(){
        if(billingProcessor.isInitialized()){
            showOnlyView(contentView);

            // populate with corresponds google play products
            items = new ArrayList<>();
            SkuDetails current;
            String title;
            String price;
            boolean owned;
            String description;

            // Remove ADs and Badge
            current = billingProcessor.getPurchaseListingDetails("aqipremium");
            if(current != null){
                title = "Remove Ads + Badge";
                description = "This will remove all ads in the app.\nAs a thank you, you will receive the adfree badge which will appear on your profile and can be used as a profile icon";
                price = current.priceText;
                // listOwnedProducts is null-checked before contains is called on it.
                owned = billingProcessor.listOwnedProducts() != null && billingProcessor.listOwnedProducts().contains("aqipremium");
                if(owned){
                    // This class only ever sets the premium flag to true, never back to false.
                    AppUtils.setPremium(this, true);
                }
                items.add(new PurchaseItem("aqipremium", title, description, price, "af_on", owned));
            }

            // Ad-free switch
            adsOffSwitch.setChecked(AppUtils.isAdFree(this));
        } else {
            showOnlyView(errorLayout);
            errorTitle.setText(getString(R.string.error));
            errorMessage.setText(getString(R.string.error_store_failed_to_load));
        }
    }

    /**
     * Reached from the billing handler after a purchase. It is valid only for "aqipremium" with a
     * store listing present, non-null details and a passing isValidTransactionDetails check. Any
     * other product id leaves valid false and changes nothing.
     */
    public void onProductPurchased(String productId, TransactionDetails details) {

        if(billingProcessor.isInitialized()){

            // changes in UI through switch near ads removed / badge
            // check if purchase is valid
            boolean valid = false;
            switch (productId){
                case "aqipremium":
                    if(billingProcessor.getPurchaseListingDetails("aqipremium") != null
                            && details != null
                            && billingProcessor.isValidTransactionDetails(details)){
                        valid = true;
                    }
                    break;
            }

            // mark premium and ad-free once the purchase checks out
            if(valid){
                // A purchase sets both flags, so ads go off at once and later toggles skip the
                // store because premium is set.
                AppUtils.setPremium(this, true);
                AppUtils.setAdFree(this, true);
                adsOffSwitch.setChecked(true);
            }
        } else {
            showOnlyView(errorLayout);
            errorTitle.setText(getString(R.string.error));
            errorMessage.setText(getString(R.string.error_store_failed_to_load));
        }
    }

    /**
     * Hides all three views and then shows the given one; a null argument leaves all three hidden.
     */
    private void showOnlyView(View view){
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        if(view != null){
            view.setVisibility(View.VISIBLE);
        }
    }
}
