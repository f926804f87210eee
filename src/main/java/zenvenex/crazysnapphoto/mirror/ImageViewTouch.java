/*
 * Adapts the library view to the calls its subclasses make. init hooks into the library's
 * constructor setup. Drawable changes are forwarded to onBitmapChanged. setImageBitmap wraps
 * bitmaps in this package's drawable. Subclasses supply init, onBitmapChanged and getDispalyImage,
 * and own the two mirror flags.
 */
package zenvenex.crazysnapphoto.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Base of the mirror views: the imagezoom library's pan and zoom view under the names that
 * MaskScrollImageViewTouch calls. Bitmaps are wrapped in this package's FastBitmapDrawable.
 */
public abstract class ImageViewTouch extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    /**
     * Never read or written here; only subclasses use them.
     */
    protected boolean mIsHorizontalMirror;
    protected boolean mIsVerticalMirror;

    public ImageViewTouch(Context context) {
        super(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The library runs this as the last step of its constructor, before the subclass's own field
     * initialisers: fields that init() sets must have none.
     */
    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        init();
    }

    /** Runs once, after the library's own setup. */
    protected void init() {
    }

    public void setFitToScreen(boolean fitToScreen) {
        // true maps to FIT_TO_SCREEN and false to NONE.
        setDisplayType(fitToScreen ? DisplayType.FIT_TO_SCREEN : DisplayType.NONE);
    }

    @Override
    protected void onDrawableChanged(Drawable drawable) {
        super.onDrawableChanged(drawable);
        // The library handles the new drawable first, so subclasses react to a view that already
        // holds it.
        onBitmapChanged(drawable);
    }

    /** Called after each change of the drawable, null included. */
    protected void onBitmapChanged(Drawable drawable) {
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap clears the view instead of being wrapped; the call passes no matrix and
        // ZOOM_INVALID for both zoom limits.
        setImageDrawable(bitmap == null ? null : new FastBitmapDrawable(bitmap), null, ZOOM_INVALID, ZOOM_INVALID);
    }

    /** The picture as the view shows it, rendered at width x height. */
    public abstract Bitmap getDispalyImage(int width, int height);

    /** Clears the picture and the zoom. */
    public void ResetImageView() {
        clear();
        resetMatrix();
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        // Keeps this name for callers and forwards to the library's setDoubleTapEnabled.
        setDoubleTapEnabled(enabled);
    }
}
