/*
 * Sets a fixed colour filter on a view: applyEffect12 greys the image first, then scales its
 * channels to a warm tint.
 */
package zenvenex.crazysnapphoto.Activities;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

/** Colour effects for collage cells. A filter set on the view stays on every later bitmap. */
public class Effects {

    /** Effect 12: sepia. */
    public static void applyEffect12(ImageView imageView) {
        // setSaturation(0) runs first so the tint acts on grey; postConcat applies the tint after
        // it. For example, grey 200 becomes red 200, green 178, blue 142.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrix tint = new ColorMatrix();
        tint.setScale(1f, 0.89f, 0.71f, 1f);
        matrix.postConcat(tint);
        imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
    }
}
