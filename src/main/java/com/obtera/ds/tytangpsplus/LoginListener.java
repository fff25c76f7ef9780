/*
 * Callback contract that CommunityLogin drives: sign-in results with a request code, login
 * requests and login-state changes.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;

public interface LoginListener {

    void onSignInResult(int requestCode, String strStatus, boolean isSigned);
    void requestLogin(Context context, boolean isSilent);
    void onLoginChanged(boolean isLogged);
}
