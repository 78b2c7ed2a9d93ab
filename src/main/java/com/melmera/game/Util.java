/*
 * Helper that turns an Android bitmap into a byte array.
 */
package com.melmera.game;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {
    // The bitmap's PNG bytes; with needRecycle the bitmap is recycled once they are taken.
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality of 100; the bytes are complete before
        // any recycle below.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }
}
