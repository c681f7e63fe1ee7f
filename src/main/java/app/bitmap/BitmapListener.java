/*
 * Asks whether a bitmap at a given scale is eligible, and reports when one bitmap replaces
 * another.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapListener {
    boolean isBitmapEligible(Context context, Bitmap bitmap, float scale);

    void onBitmapChanged(Bitmap oldBitmap, Bitmap newBitmap);
}
