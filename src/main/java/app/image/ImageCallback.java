/*
 * Receives an asynchronous bitmap load's result: the bitmap, or a failure.
 */
package app.image;

import android.graphics.Bitmap;

public interface ImageCallback {
    void onBitmapLoaded(Bitmap bitmap);

    void onLoadFailed();
}
