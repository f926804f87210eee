/*
 * Puts one photo into a six-tile collage and lets gestures on the first tile pan or zoom a
 * MaskScrollImageViewTouch, whose output frames are copied into every tile. onCreateView inflates
 * the collage_5 layout, binds the tiles and the touch view's callbacks, and shows
 * MainActivity.originBitmap in the first tile. The touch listener keeps state across events in
 * touchMode, lastTouchPoint and lastSpacing: single-finger moves call PostTranslate and two-finger
 * moves call Zoom. Focus gains from tile touches and touch-view clicks go to mFocusListener when
 * it is set.
 */
package zenvenex.crazysnapphoto.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import zenvenex.crazysnapphoto.MainActivity;
import zenvenex.crazysnapphoto.R;
import zenvenex.crazysnapphoto.mirror.MaskScrollImageViewTouch;

public class Collage_5 extends Fragment {

    /**
     * Gesture state: 0 until the first touch, 1 pan, 2 just after one of several fingers lifted, 3
     * pinch.
     */
    int touchMode = 0;

    /**
     * Angle in degrees between the first two pointers, refreshed on two-pointer events.
     */
    float rotationAngle;

    Bitmap sourceBitmap;
    MaskScrollImageViewTouch touchView;
    Bitmap mirrorBitmap;
    private ImageView iv_Image1;
    private ImageView iv_Image2;
    private ImageView iv_Image3;
    private ImageView iv_Image4;
    private ImageView iv_Image5;
    private ImageView iv_Image6;

    View rootView;

    /**
     * Set by the host; when it is null no focus is reported, and both call sites guard against
     * that.
     */
    public OnfocusChangedListener mFocusListener;

    /**
     * Host callback for focus; only true is passed in this code.
     */
    public interface OnfocusChangedListener {
        void onFocusChange(boolean isfocuse);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // bindView has to come first, since setImages and applyTouch use the fields it fills.
        rootView = layoutInflater.inflate(R.layout.collage_5, viewGroup, false);
        bindView();
        sourceBitmap = MainActivity.originBitmap;
        setImages();
        applyTouch();
        return rootView;
    }

    private void setImages() {
        iv_Image1.setImageBitmap(sourceBitmap);
    }

    private void bindView() {
        iv_Image1 = rootView.findViewById(R.id.iv_Image1);
        iv_Image2 = rootView.findViewById(R.id.iv_Image2);
        iv_Image3 = rootView.findViewById(R.id.iv_Image3);
        iv_Image4 = rootView.findViewById(R.id.iv_Image4);
        iv_Image5 = rootView.findViewById(R.id.iv_Image5);
        iv_Image6 = rootView.findViewById(R.id.iv_Image6);

        touchView = rootView.findViewById(R.id.mainTouchView);
        touchView.setImageBitmap(MainActivity.originBitmap);

        // A click on the touch view is reported as focus, like a tile touch.
        touchView.mClickListener = new MaskScrollImageViewTouch.OnCustomeClickListener() {
            @Override
            public void CustomeClick(int value) {
                if (mFocusListener != null) {
                    mFocusListener.onFocusChange(true);
                }
            }
        };
        // Frames from the touch view reach the tiles through setMirrorImageBitmap.
        touchView.mMoveListener = new MaskScrollImageViewTouch.OnMoveListener() {
            @Override
            public void onMove(Bitmap bmp) {
                setMirrorImageBitmap(bmp);
            }
        };
        // Double-tap zoom is off, so only pinching zooms.
        touchView.setDoubleTapToZoomEnabled(false);
    }

    private void applyTouch() {

        // The listener is put on the first tile alone; the other five only mirror frames.
        iv_Image1.setOnTouchListener(new ImageViewOnTouchListener());

    }

    /**
     * Installs a new frame in all six tiles. The old bitmap is recycled first unless it is the
     * same object or already recycled, so reposting the current frame keeps it intact.
     */
    public void setMirrorImageBitmap(Bitmap image) {
        if (mirrorBitmap != image) {
            if (mirrorBitmap != null && !mirrorBitmap.isRecycled()) {
                mirrorBitmap.recycle();
            }
        }
        // With a null image the field becomes null and the tiles are left as they were.
        mirrorBitmap = null;
        if (image != null) {
            mirrorBitmap = image;
            iv_Image1.setImageBitmap(mirrorBitmap);
            iv_Image2.setImageBitmap(mirrorBitmap);
            iv_Image3.setImageBitmap(mirrorBitmap);
            iv_Image4.setImageBitmap(mirrorBitmap);
            iv_Image5.setImageBitmap(mirrorBitmap);
            iv_Image6.setImageBitmap(mirrorBitmap);
        }
    }

    /**
     * Pan anchor; deltas are measured from here and it moves along after each step.
     */
    PointF lastTouchPoint = new PointF();
    /**
     * Previous squared finger distance; the initial 5 keeps the first division away from zero.
     */
    float lastSpacing = 5f;
    PointF pinchMidPoint = new PointF();

    private class ImageViewOnTouchListener implements
            View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Focus is reported for every event before the gesture logic runs.
            if (mFocusListener != null) {
                mFocusListener.onFocusChange(true);
            }

            try {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        // The first finger starts a pan anchored where it landed.
                        touchMode = 1;
                        lastTouchPoint.set(event.getX(), event.getY());
                        break;
                    // A finger lifts while at least one other stays down.
                    case MotionEvent.ACTION_POINTER_UP:
                        // Returns before the lines below, which would put the lift back in mode 3.
                        touchMode = 2;
                        return true;
                    case MotionEvent.ACTION_MOVE:

                        if (touchMode == 1) {
                            // Only iv_Image1 carries this listener, so this is true for every
                            // event it handles.
                            if (v == iv_Image1) {
                                // Shifts the image by the finger's travel since the last event;
                                // for example, (30, 30) to (40, 25) shifts by (10, -5).
                                touchView.PostTranslate(event.getX() - lastTouchPoint.x, event
                                        .getY() - lastTouchPoint.y);
                            }

                            lastTouchPoint.set(event.getX(), event.getY());
                        } else if (touchMode == 2) {
                            touchMode = 1;
                            lastTouchPoint.set(event.getX(), event.getY());
                        }
                        if (touchMode == 3) {
                            float spacing = spacing(event);
                            // Ratio of squared spacings: 120 px then 150 px apart gives 22500 /
                            // 14400 = 1.5625.
                            float scale = (spacing / lastSpacing);

                            if (event.getPointerCount() > 1) {
                                touchView.Zoom(scale);
                            } else {
                                // With a single pointer left, the gesture reverts to panning.
                                touchMode = 1;
                            }
                        }
                        break;
                }
                // Reads pointer index 1. With one finger down MotionEvent throws, the catch
                // absorbs it, and touchMode keeps its switch value. With two or more fingers, also
                // on ACTION_POINTER_DOWN, which has no case, the baseline is saved and mode 3
                // begins, so the next move zooms.
                lastSpacing = spacing(event);
                rotationAngle = rotation(event);
                touchMode = 3;
                midPoint(pinchMidPoint, event);
            } catch (Exception ex) {
                // Failures are printed and the event still counts as handled.
                System.out.println("error:" + ex.getMessage());
            }
            // Returning true keeps the rest of the gesture's events coming to this listener.
            return true;
        }
    }

    /**
     * Squared distance between pointers 0 and 1, left without a square root, so zoom factors are
     * squared ratios.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return x * x + y * y;
    }

    /**
     * Degrees from pointer 1 to pointer 0, within -180 to 180 per atan2.
     */
    private float rotation(MotionEvent event) {
        double delta_x = event.getX(0) - event.getX(1);
        double delta_y = event.getY(0) - event.getY(1);
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Fills the supplied PointF with the average of the first two pointers.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
