/*
 * Lays out one photo as a six-tile collage. Gestures on the first tile drive a
 * MaskScrollImageViewTouch, and every frame that view returns is mirrored into all six tiles.
 * onCreateView inflates the layout, binds the tiles and the touch view's callbacks, and then puts
 * the static MainActivity.originBitmap into the first tile. A touch listener shares touchMode,
 * lastTouchPoint and lastSpacing across events, so one finger pans through PostTranslate and two
 * fingers zoom through Zoom. Touches on the tile and clicks on the touch view both report focus to
 * mFocusListener, if one is set.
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

public class Collage_4 extends Fragment {

    /**
     * Values used by the touch listener: 0 before any touch, 1 one-finger pan, 2 right after a
     * finger lifts with another still down, 3 two-finger pinch.
     */
    int touchMode = 0;

    /**
     * Degrees between the first two pointers, rewritten by each event that has two pointers.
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
    /**
     * Sixth tile, which this layout has in addition to the five that Collage_3 fills.
     */
    private ImageView iv_Image6;

    View rootView;

    /**
     * Host-supplied listener; null means focus changes go nowhere, and both uses check for that.
     */
    public OnfocusChangedListener mFocusListener;

    /**
     * Implemented by the host to hear about focus; the code here always passes true.
     */
    public interface OnfocusChangedListener {
        void onFocusChange(boolean isfocuse);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The order matters: bindView fills the view fields that setImages and applyTouch then
        // use.
        rootView = layoutInflater.inflate(R.layout.collage_4, viewGroup, false);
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

        // Clicking the touch view reports focus just as touching the first tile does.
        touchView.mClickListener = new MaskScrollImageViewTouch.OnCustomeClickListener() {
            @Override
            public void CustomeClick(int value) {
                if (mFocusListener != null) {
                    mFocusListener.onFocusChange(true);
                }
            }
        };
        // Each new frame from the touch view is spread across the six tiles by
        // setMirrorImageBitmap.
        touchView.mMoveListener = new MaskScrollImageViewTouch.OnMoveListener() {
            @Override
            public void onMove(Bitmap bmp) {
                setMirrorImageBitmap(bmp);
            }
        };
        // Double-tap zoom is off here, so zooming only comes from the pinch handling below.
        touchView.setDoubleTapToZoomEnabled(false);
    }

    private void applyTouch() {

        // Gestures are read only from the first tile; the rest only display frames.
        iv_Image1.setOnTouchListener(new ImageViewOnTouchListener());

    }

    /**
     * Replaces the shown frame. The previous bitmap is recycled only when it is a different object
     * and not yet recycled, so handing back the current bitmap does not destroy it.
     */
    public void setMirrorImageBitmap(Bitmap image) {
        if (mirrorBitmap != image) {
            if (mirrorBitmap != null && !mirrorBitmap.isRecycled()) {
                mirrorBitmap.recycle();
            }
        }
        // A null image leaves the field null without changing any tile.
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
     * Last finger position; pans move by the offset from here, and it is refreshed after each
     * step.
     */
    PointF lastTouchPoint = new PointF();
    /**
     * Squared finger distance at the previous two-pointer event, starting at 5 so the first
     * division is by a non-zero value.
     */
    float lastSpacing = 5f;
    PointF pinchMidPoint = new PointF();

    private class ImageViewOnTouchListener implements
            View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Every event reports focus before it is handled.
            if (mFocusListener != null) {
                mFocusListener.onFocusChange(true);
            }

            try {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        // First finger down: start panning and anchor at this point.
                        touchMode = 1;
                        lastTouchPoint.set(event.getX(), event.getY());
                        break;
                    // One of several fingers lifts.
                    case MotionEvent.ACTION_POINTER_UP:
                        // Returns before the lines below, which would put the lift back in mode 3.
                        touchMode = 2;
                        return true;
                    case MotionEvent.ACTION_MOVE:

                        if (touchMode == 1) {
                            // Only iv_Image1 has this listener attached, so the condition is true
                            // for all events seen here.
                            if (v == iv_Image1) {
                                // Moves the image by the offset since the last event; for example,
                                // from (50, 80) to (47, 90) is a move of (-3, 10).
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
                            // Both spacings are squared, so a spread from 200 px to 180 px gives
                            // 32400 / 40000 = 0.81, which zooms out.
                            float scale = (spacing / lastSpacing);

                            if (event.getPointerCount() > 1) {
                                touchView.Zoom(scale);
                            } else {
                                // Only one finger remains, so the next moves pan.
                                touchMode = 1;
                            }
                        }
                        break;
                }
                // These lines use pointer index 1. When only one finger is down, MotionEvent
                // throws, the catch takes it, and touchMode stays as the switch left it. With two
                // fingers, also on ACTION_POINTER_DOWN, which has no case, they record the
                // baseline and set mode 3 for zooming.
                lastSpacing = spacing(event);
                rotationAngle = rotation(event);
                touchMode = 3;
                midPoint(pinchMidPoint, event);
            } catch (Exception ex) {
                // Errors are only printed; the event is still consumed.
                System.out.println("error:" + ex.getMessage());
            }
            // Consuming the event keeps later events of the same gesture arriving here.
            return true;
        }
    }

    /**
     * Squared distance between the first two pointers; with no square root, the zoom factor is the
     * squared ratio.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return x * x + y * y;
    }

    /**
     * Angle from pointer 1 to pointer 0 in degrees, between -180 and 180 as atan2 returns.
     */
    private float rotation(MotionEvent event) {
        double delta_x = event.getX(0) - event.getX(1);
        double delta_y = event.getY(0) - event.getY(1);
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Stores the midpoint of the first two pointers in the given PointF instead of allocating a
     * new one.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
