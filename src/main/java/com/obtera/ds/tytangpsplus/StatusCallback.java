/*
 * Callback for success, for failure with a code and message, and for per-person progress.
 */
package com.obtera.ds.tytangpsplus;

public interface StatusCallback
{
    void onSuccess(int code, String message);
    void onFailure(int code, String message);
    void onProgress(int personNumber, String personName);
}
