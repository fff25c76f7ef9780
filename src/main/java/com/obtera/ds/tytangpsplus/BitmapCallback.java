/*
 * Callback for a finished Bitmap and for changes of an int index.
 */
package com.obtera.ds.tytangpsplus;

import android.graphics.Bitmap;

public interface BitmapCallback
{
    void onBitmapReady(Bitmap bitmap);
    void onIndexChanged(int index);
}
