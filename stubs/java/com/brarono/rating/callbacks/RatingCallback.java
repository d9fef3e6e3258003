// Stand-in for the maker's own rating library: the callback told how a rating or contact dialog ended.
package com.brarono.rating.callbacks;

public interface RatingCallback {

    /** The user accepted (rate / write). */
    void onConfirm();

    /** The user declined ("No thanks" / "Close"). */
    void onDismiss();

    /** The user postponed ("Later") or cancelled the dialog (back / touch outside). */
    void onCancel();
}
