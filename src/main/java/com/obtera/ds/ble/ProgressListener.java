/*
 * Callback that reports changing RSSI values, then signals completion.
 */
package com.obtera.ds.ble;

public interface ProgressListener {
    void onChanged(final int rssi);
    void onFinished();
}
