/*
 * Callbacks for a boolean selected status and a text message.
 */
package com.obtera.ds.tytangpsplus;

public interface StatusListener2  {
    void onStatus(boolean selected);
    void onMessage(String message);
}
