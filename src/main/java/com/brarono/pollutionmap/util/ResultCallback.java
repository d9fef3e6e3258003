/*
 * Callback with untyped success and error payloads; fetchApiKeys passes it the key text or an
 * exception.
 */
package com.brarono.pollutionmap.util;

public interface ResultCallback {
    void onSuccess(Object result);
    void onError(Object result);
}
