/*
 * Callbacks delivering a registration result, captcha image and verification code.
 */
package com.obtera.ds.tytangpsplus;

import android.graphics.Bitmap;

public interface RegisterListener {
    void receiveRegistrationResult(String result);
    void receiveCaptcha(Bitmap bmp);
    void receiveVerificationCode(String code);
}
