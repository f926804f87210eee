/*
 * Subclasses the imagezoom library's FastBitmapDrawable unchanged, giving it a name in this
 * package.
 */
package zenvenex.crazysnapphoto.mirror;

import android.graphics.Bitmap;

/** The drawable that ImageViewTouch wraps each bitmap in. */
public class FastBitmapDrawable extends it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable {

    public FastBitmapDrawable(Bitmap bitmap) {
        super(bitmap);
    }
}
