/*
 * Callback contract with one method, onUpdate, taking no arguments and returning nothing.
 */
package com.obtera.ds.tytangpsplus;

public interface UpdateCallback {
    void onUpdate();
}
