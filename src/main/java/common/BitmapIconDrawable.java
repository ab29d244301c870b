/*
 * Wraps a bitmap in a BitmapDrawable built with the system's Resources, so no app Context is
 * needed to make the icon.
 */
package common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/** A preference icon drawn from a bitmap, at the bitmap's own size. */
public class BitmapIconDrawable extends BitmapDrawable {
    public BitmapIconDrawable(Bitmap bitmap) {
        super(Resources.getSystem(), bitmap);
    }
}
