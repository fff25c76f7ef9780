/*
 * Callback interface that reports one true-or-false state change to its listener.
 */
package com.obtera.ds.tytangpsplus;

public interface BooleanCallback {
    void onStateChanged(boolean state);
}
