/*
 * Shows a pannable, zoomable image clipped to a rounded rectangle, optionally mirrored, with an
 * optional inner blur and a coloured outline. The bitmap is installed as a shader on a shared
 * paint, and each draw points the shader at the current image matrix plus any mirroring before
 * filling the cached rounded path. Each draw also renders an off-screen copy of the same view and
 * passes it to a move listener. Touches feed a handler that reports a click on press and starts a
 * background counter that can raise a long click about half a second later.
 */
package zenvenex.crazysnapphoto.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class MaskScrollImageViewTouch extends ImageViewTouch {
    private boolean keyUpDown;
    private boolean isMoved;
    int currentEvent;
    private static final String TAG = "MaskScrollImageViewTouch";
    private static final int TOUCH_SLOP = 10;
    /**
     * Passed back to both click listeners so one listener can tell several views apart.
     */
    private int index = 0;
    public OnCustomeClickListener mClickListener;
    public Boolean isDrowRect=false;
    public OnCustomeLongClickListener mLongClickListener;
    private int mLastMotionX;
    private int mLastMotionY;
    private Runnable mLongPressRunnable;
    private Boolean longclickEnable = false;

    /**
     * Clip rectangle, recomputed from the view size minus padding on every draw.
     */
    private RectF mFrame = new RectF();
    private Shader mBmpShader;
    private Bitmap mMask;
    private Boolean mIsUsingShadow = false;
    private Boolean mIsUsingLongclick = true;
    private int mradius = 0;
    private Paint mPaint;
    /**
     * Inset of the clip shape from each view edge: 3 with the shadow on, else 0.
     */
    private int padding = 0;
    /**
     * Cached clip path; set to null wherever its shape inputs change.
     */
    private Path path;



    public MaskScrollImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskScrollImageViewTouch(Context context) {
        super(context);
    }
    public void setIsLongclick(boolean isLongclick) {
        this.mIsUsingLongclick = isLongclick;
    }
    public Boolean getIsLongclick() {
        return this.mIsUsingLongclick;
    }
    public void setIndex(int index)
    {
        this.index = index;
    }
    public int getIndex()
    {
        return this.index;
    }
    @Override
    protected void init() {
        super.init();
        setFitToScreen(true);
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
    }





    /**
     * Needs mPaint to exist, so call it after init has run. Clearing the path makes the next draw
     * rebuild it with the new padding.
     */
    public void setIsUsingShadow(boolean isUsingShadow) {
        this.mIsUsingShadow = isUsingShadow;
        this.path = null;
        if (mIsUsingShadow) {
            padding = 3;
            mPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.INNER));
        } else {
            padding = 0;
            mPaint.setMaskFilter(null);
        }
    }

    /**
     * A null drawable clears the shader, on the paint too, and returns before the super call. Any
     * other drawable must be a FastBitmapDrawable, or the cast throws.
     */
    @Override
    protected void onBitmapChanged(Drawable drawable) {
        if (drawable == null) {
            mBmpShader = null;
            mPaint.setShader(null);
            return;
        }
        Bitmap bitmap = ((FastBitmapDrawable) drawable).getBitmap();
        mBmpShader = createShader(bitmap);
        mPaint.setShader(mBmpShader);
        super.onBitmapChanged(drawable);
    }

    private Shader createShader(final Bitmap bitmap) {
        if (bitmap == null)
            return null;
        // CLAMP repeats the edge pixels past the bitmap, but only the area inside the clip path is
        // filled.
        return new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    @Override
    public Bitmap getDispalyImage(int width, int height) {

        try {
            // Output may differ in size from the view. For example, 600 wide from a 300-wide view
            // gives scale 2, so a radius of 10 becomes 20. A width or view width of 0 makes bitmap
            // creation throw, which is caught and returns null.
            float scale = (float) width / (float) getWidth();

            Bitmap result = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Matrix matrix = getImageMatrix();
            // Flipping both ways is the same as a half turn. A horizontal flip is a y-flip
            // followed by a half turn, which maps x to width minus x, so on a 200-wide view x 50
            // lands on 150.
            if (mIsHorizontalMirror && mIsVerticalMirror) {
                matrix.postRotate(180, getWidth() / 2, getHeight() / 2);
            } else {
                if (mIsHorizontalMirror) {
                    matrix.postScale(1, -1, getWidth() / 2, getHeight() / 2);
                    matrix.postRotate(180, getWidth() / 2, getHeight() / 2);
                }
                if (mIsVerticalMirror) {
                    matrix.postScale(1, -1, getWidth() / 2, getHeight() / 2);
                }
            }
            matrix.postScale(scale, scale);
            Bitmap bitmap = ((FastBitmapDrawable) getDrawable()).getBitmap();
            RectF mFrame = new RectF(padding, padding, width - padding, height
                    - padding);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            // The shape is painted opaque and then the bitmap is drawn with SRC_IN, so the image
            // keeps only the pixels inside the rounded rectangle; the grey's value does not
            // matter, only its full alpha.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            Path path = new Path();

            path.addRoundRect(mFrame, (int) (mradius * scale),
                    (int) (mradius * scale), Path.Direction.CW);

            canvas.drawPath(path, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(bitmap, matrix, paint);
            // Reverses the scale and mirror steps in turn, so the matrix ends as it was before the
            // export.
            matrix.postScale(1.0f / scale, 1.0f / scale);
            if (mIsHorizontalMirror && mIsVerticalMirror) {
                matrix.postRotate(-180, getWidth() / 2, getHeight() / 2);
            } else {
                if (mIsHorizontalMirror) {

                    matrix.postScale(1, -1, getWidth() / 2, getHeight() / 2);

                    matrix.postRotate(180, getWidth() / 2, getHeight() / 2);

                }

                if (mIsVerticalMirror) {
                    matrix.postScale(1, -1, getWidth() / 2, getHeight() / 2);

                }

            }
            return result;

        } catch (Exception ex) {
            Log.e("aaa", ex.getMessage()+ex.getStackTrace().toString());
        }
        return null;

    }

    /**
     * Unlike changeRadius, this does not invalidate; the new radius shows on the next draw.
     */
    public void setRadius(int radius) {
        this.path = null;
        this.mradius = radius;
    }
    public void changeRadius(int radius) {
        this.path = null;
        this.mradius = radius;
        invalidate();
    }

    public Bitmap getMask() {
        return mMask;
    }


    public void setDrowRectangle(Boolean isDrowRect) {
        this.isDrowRect = isDrowRect;
        // Restarts the outline in its green state.
        setlongclickEnable(false);
        invalidate();
    }
    public void setlongclickEnable(Boolean longclickEnable)
    {
        this.longclickEnable =longclickEnable;
        invalidate();
    }






    /**
     * Same masking as the export: an opaque rounded rectangle, then SRC_IN copies the bitmap only
     * inside it, leaving the corners transparent.
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return result;
    }
    public void setMask(Bitmap mask) {

        if(mMask!=null&&!mMask.isRecycled())
        {

            mMask = null;
        }
        mMask = mask;
    }
    private int timer=0;


    /**
     * Message 0 comes on press, 1 on release or cancel, and 10 from the long-press counter. The
     * click listener fires on press, before it is known whether the press will be held.
     */
    private Handler clickHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                keyUpDown = true;
                timer = 0;
                keyUpDownListener();
                if (mClickListener != null)
                    mClickListener.CustomeClick(index);
            } else if (msg.what == 1) {
                // Clearing this ends the counter thread's loop the next time it checks.
                keyUpDown = false;
                timer = 0;

            } else if (msg.what == 10) {
                if (mLongClickListener != null&&mIsUsingLongclick) {
                    mLongClickListener.CustomeLongClick(index);
                    // Turns the outline red when the rectangle is shown.
                    setlongclickEnable(true);
                }
                timer = 0;
            }

        }
    };

    // Counts about every 170 ms while the key is held and posts the long-click message once the
    // timer passes the threshold, about half a second into the hold.
    private int keyUpDownListener() {
        new Thread(){
            @Override
            public void run() {

                while (keyUpDown) {
                    try {
                        Thread.sleep(170);
                    } catch (InterruptedException e) {
                        return;
                    }
                    timer = timer + 1;
                    Log.d("info", "timing:"+"timer="+timer +"  currentEvent"+currentEvent );
                    // Counting goes on without firing while the finger has moved past the slop,
                    // while fewer than three ticks have passed, or while no long-click listener is
                    // set.
                    if ((currentEvent != MotionEvent.ACTION_DOWN && isMoved)
                            || timer <= 2 || mLongClickListener == null) {
                        continue;

                    }
                    Looper.prepare();
                    clickHandler.sendEmptyMessage(10);
                    Looper.loop();
                    isMoved = false;
                }

            };
        }.start();
        return timer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is passed to the superclass afterwards, so panning and zooming still work
        // alongside click tracking.
        currentEvent = event.getActionMasked();
        if (currentEvent == MotionEvent.ACTION_DOWN) {
            mLastMotionX = (int) event.getX();
            mLastMotionY = (int) event.getY();
            isMoved = false;
            clickHandler.sendEmptyMessage(0);
        } else if (currentEvent == MotionEvent.ACTION_MOVE) {
            // Slop is tested on each axis apart. A press at (100,100) moved to (108,112) counts as
            // moved, because y changed by 12.
            if (Math.abs(event.getX() - mLastMotionX) > TOUCH_SLOP || Math.abs(event.getY() - mLastMotionY) > TOUCH_SLOP)
                isMoved = true;
        } else if (currentEvent == MotionEvent.ACTION_UP || currentEvent == MotionEvent.ACTION_CANCEL) {
            clickHandler.sendEmptyMessage(1);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // onDraw overwrites this with the padded frame, so only the cleared path matters here.
        mFrame.set(0, 0, right - left, bottom - top);
        path = null;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        mFrame.set(padding, padding, getWidth() - padding, getHeight() - padding);
        if (mBmpShader != null) {
            // The shader must follow the current pan, zoom and mirror state, or the filled path
            // would show the bitmap at its own origin.
            Matrix matrix = new Matrix(getImageViewMatrix());
            if (mIsHorizontalMirror) {
                matrix.postScale(1, -1, getWidth() / 2, getHeight() / 2);
                matrix.postRotate(180, getWidth() / 2, getHeight() / 2);

            }
            if (mIsVerticalMirror) {
                matrix.postScale(1, -1, getWidth() / 2, getHeight() / 2);

            }

            mBmpShader.setLocalMatrix(matrix);

        }
        // The path is cached. It is rebuilt only after setRadius, changeRadius, setIsUsingShadow,
        // a layout or ResetImageView clear it.
        if (path == null) {
            path = new Path();
            path.addRoundRect(mFrame, mradius, mradius, Path.Direction.CW);
        }
        mPaint.setAntiAlias(true);

        canvas.drawPath(path, mPaint);
        if(isDrowRect)
        {
            Path tmppath = new Path();
            RectF mFrameCopy = new RectF();
            // The outline sits 3 px inside the clip frame with a 2 px stroke, so it stays within
            // the visible shape.
            mFrameCopy.set(mFrame.left + 3, mFrame.top + 3, mFrame.right - 3,
                    mFrame.bottom - 3);
            tmppath.addRoundRect(mFrameCopy, mradius, mradius, Path.Direction.CW);
            tmppath.close();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            if(longclickEnable)
                paint.setColor(Color.RED);
            else
                paint.setColor(Color.GREEN);
            canvas.drawPath(tmppath, paint);
        }

        // A full-size copy is rendered on every draw; listeners get it only when rendering
        // succeeded.
        Bitmap bmp = getDispalyImage(getWidth(), getHeight());
        if (mMoveListener != null&&bmp!=null) {
            mMoveListener.onMove(bmp);
        }
        if (mBmpShader != null) {
            Matrix matrix = new Matrix(getImageViewMatrix());
            if (mIsHorizontalMirror) {

                matrix.postScale(-1, 1, getWidth() / 2, getHeight() / 2);
                matrix.postRotate(-180, getWidth() / 2, getHeight() / 2);

            }
            if (mIsVerticalMirror) {

                matrix.postScale(-1, 1, getWidth() / 2, getHeight() / 2);
            }

        }

    }

    @Override
    public void ResetImageView()
    {
        super.ResetImageView();
        mFrame = new RectF();
        padding = 0;
        // The paint is rebuilt below with the same settings init uses, which also drops any blur
        // filter and shader.
        mPaint = null ;
        mMask = null;
        mBmpShader = null;
        path = null;
        isDrowRect=false;
        mradius = 0;
        mIsUsingShadow = false;
        // Calls the superclass init directly and then repeats this class's own init steps.
        super.init();
        setFitToScreen(true);
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        mIsHorizontalMirror = false;
        mIsVerticalMirror = false;
    }

    public void setCustomeLongClickListener(
            OnCustomeLongClickListener mLongClickListener) {
        this.mLongClickListener = mLongClickListener;
    }

    public void PostTranslate(float deltaX, float deltaY) {

        // Offsets are in view pixels and go straight to the base pan.
        panBy(deltaX, deltaY);
    }

    public void Zoom(float scale) {
        // Relative to the current zoom: at scale 1.5, Zoom(2) zooms to 3.
        zoomTo(getScale() * scale);
    }
    public static interface OnMoveListener {
        /**
         * Receives the rendered image produced on each draw.
         */
        public void onMove(Bitmap bitmap);
    }
    public OnMoveListener mMoveListener;
    public static interface OnCustomeClickListener {
        void CustomeClick(int index);
    }
    public static interface OnCustomeLongClickListener {
        void CustomeLongClick(int index);
    }

}
