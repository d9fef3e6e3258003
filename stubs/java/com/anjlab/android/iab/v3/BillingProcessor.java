// Stand-in for the in-app billing library's BillingProcessor. Billing is not rebuilt: no store is
// contacted, the one known product is listed with a fixed price, and purchases are answered as
// unpaid unless a test lets them go through.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** Error code passed to onBillingError when a purchase is not made (user canceled / unpaid). */
    private static final int ERROR_NOT_PURCHASED = 1;

    /** Only tests set this: when true, purchase() succeeds instead of being answered as unpaid. */
    public static boolean testPurchasesGoThrough = false;

    private static final String PREMIUM_PRODUCT_ID = "aqipremium";
    private static final String PREMIUM_PRICE_TEXT = "$1.99";

    /** Products bought through this processor. */
    private final List<String> ownedProducts = new ArrayList<>();

    private final IBillingHandler handler;
    private final Set<TransactionDetails> issued = new HashSet<>();
    private volatile boolean initialized = false;
    private volatile boolean released = false;

    /**
     * The context, licenseKey and merchantId are ignored here. The library binds to the store and
     * uses the license key to check purchase signatures.
     */
    public BillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
        this.handler = handler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (released) return;
                initialized = true;
                if (BillingProcessor.this.handler != null) {
                    BillingProcessor.this.handler.onBillingInitialized();
                }
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** The listing of the premium product; null for any other id. */
    public SkuDetails getPurchaseListingDetails(String productId) {
        if (PREMIUM_PRODUCT_ID.equals(productId)) {
            return new SkuDetails(PREMIUM_PRODUCT_ID, PREMIUM_PRICE_TEXT);
        }
        return null;
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<>(ownedProducts);
    }

    /** True only for details this processor issued. */
    public boolean isValidTransactionDetails(TransactionDetails details) {
        return details != null && issued.contains(details);
    }

    public boolean purchase(Activity activity, String productId) {
        if (!testPurchasesGoThrough) {
            // nothing is bought
            if (handler != null) {
                handler.onBillingError(ERROR_NOT_PURCHASED, null);
            }
            return false;
        }
        if (!ownedProducts.contains(productId)) {
            ownedProducts.add(productId);
        }
        TransactionDetails details = new TransactionDetails(productId, "GPA.STUB-" + UUID.randomUUID());
        issued.add(details);
        if (handler != null) {
            handler.onProductPurchased(productId, details);
        }
        return true;
    }

    /**
     * Always false here, so no purchase flow result is ever taken up, unlike the library.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        released = true;
        initialized = false;
    }
}
