/*
 * Single-method callback that hands a received String to the listener.
 */
package com.obtera.ds.tytangpsplus;

public interface StringCallback
{
    void onStringReceived(final String text);
}
