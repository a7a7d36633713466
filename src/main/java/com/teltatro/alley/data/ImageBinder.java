/*
 * Wraps a Bitmap in a Binder object; getBitmap returns the same reference that was given to the
 * constructor.
 */
package com.teltatro.alley.data;

import android.graphics.Bitmap;
import android.os.Binder;

public class ImageBinder extends Binder {
    private Bitmap mBitmap;

    public ImageBinder(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

}
