/*
 * Callback reporting busy state, a loaded photo bitmap and text messages.
 */
package com.obtera.ds.tytangpsplus;

import android.graphics.Bitmap;

public interface ProfileCallback {
    void setBusy(boolean isBusy);
    void onPhotoLoaded(Bitmap bitmap);
    void onMessage(String text);
}
