/*
 * Callback contract for reporting a status string and per-vehicle results.
 */
package com.obtera.ds.tytangpsplus;

public interface UserStatusCallback {

    void onStatus(String status);

    void onResult(VehicleStatus vehicle, boolean finalResult, String msg);
}
