/*
 * Callbacks for logout, logged-state changes and a received token string.
 */
package com.obtera.ds.tytangpsplus;

public interface StatusListener {

    void onLogout();
    void onLoggedStateChanged(boolean isLogged);
    void onTokenReceived(String strToken);
}
