/*
 * Shows one photo in a collage layout and turns finger gestures on the first tile into pan or zoom
 * calls on a MaskScrollImageViewTouch. That view hands each new frame back as a bitmap, and the
 * frame is copied into all five tiles. onCreateView inflates the layout, binds the views and their
 * callbacks, then seeds the first tile from the static MainActivity.originBitmap. The touch
 * listener keeps a small state machine across events in touchMode, lastTouchPoint and lastSpacing:
 * one-finger moves become PostTranslate calls and two-finger moves become Zoom calls. The listener
 * and the touch view's click callback both tell mFocusListener, when it is set, that focus was
 * gained.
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

public class Collage_3 extends Fragment {

    /**
     * Gesture state carried between events: 0 before any touch, 1 panning with one finger, 2 just
     * after one of several fingers lifted, 3 pinching with two fingers down.
     */
    int touchMode = 0;

    /**
     * Angle in degrees between the first two pointers, refreshed on every event that carries two
     * pointers.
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
    View rootView;

    /**
     * Assigned from outside; while it is null nobody is told about focus, and both uses here check
     * for null first.
     */
    public OnfocusChangedListener mFocusListener;

    /**
     * Focus callback for the host; the code here only ever passes true.
     */
    public interface OnfocusChangedListener {
        void onFocusChange(boolean isfocuse);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // bindView must run before setImages and applyTouch, because both use the views it looks
        // up.
        rootView = layoutInflater.inflate(R.layout.collage_3, viewGroup, false);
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
        touchView = rootView.findViewById(R.id.mainTouchView);
        touchView.setImageBitmap(MainActivity.originBitmap);

        // A click on the touch view counts as gaining focus, the same as a touch on the first
        // tile.
        touchView.mClickListener = new MaskScrollImageViewTouch.OnCustomeClickListener() {
            @Override
            public void CustomeClick(int value) {
                if (mFocusListener != null) {
                    mFocusListener.onFocusChange(true);
                }
            }
        };
        // Every frame the touch view produces after a pan or zoom is sent to all tiles through
        // setMirrorImageBitmap.
        touchView.mMoveListener = new MaskScrollImageViewTouch.OnMoveListener() {
            @Override
            public void onMove(Bitmap bmp) {
                setMirrorImageBitmap(bmp);
            }
        };
        // Double-tap zoom is enabled here, while Collage_4, Collage_5 and Collage_6 disable it.
        touchView.setDoubleTapToZoomEnabled(true);
    }

    private void applyTouch() {

        // Only the first tile takes gestures; the other tiles just show copies of each frame.
        iv_Image1.setOnTouchListener(new ImageViewOnTouchListener());

    }

    /**
     * Swaps in a new frame. The old bitmap is recycled unless it is the same object as the new one
     * or is already recycled, so passing the current bitmap again keeps it usable.
     */
    public void setMirrorImageBitmap(Bitmap image) {
        if (mirrorBitmap != image) {
            if (mirrorBitmap != null && !mirrorBitmap.isRecycled()) {
                mirrorBitmap.recycle();
            }
        }
        // When image is null the field ends up null and no tile is updated.
        mirrorBitmap = null;
        if (image != null) {
            mirrorBitmap = image;
            iv_Image1.setImageBitmap(mirrorBitmap);
            iv_Image2.setImageBitmap(mirrorBitmap);
            iv_Image3.setImageBitmap(mirrorBitmap);
            iv_Image4.setImageBitmap(mirrorBitmap);
            iv_Image5.setImageBitmap(mirrorBitmap);
        }
    }

    /**
     * Anchor for pan deltas; it is updated after every pan step so each step moves only by the
     * distance since the previous event.
     */
    PointF lastTouchPoint = new PointF();
    /**
     * Squared finger distance from the last two-pointer event; the start value of 5 gives the
     * first ratio a non-zero divisor.
     */
    float lastSpacing = 5f;
    PointF pinchMidPoint = new PointF();

    private class ImageViewOnTouchListener implements
            View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Focus is reported on every event, before the gesture is handled.
            if (mFocusListener != null) {
                mFocusListener.onFocusChange(true);
            }

            try {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        // The first finger down starts panning from this point.
                        touchMode = 1;
                        lastTouchPoint.set(event.getX(), event.getY());
                        break;
                    // A finger lifts while another one stays down.
                    case MotionEvent.ACTION_POINTER_UP:
                        // Returns before the lines below, which would put the lift back in mode 3.
                        touchMode = 2;
                        return true;
                    case MotionEvent.ACTION_MOVE:

                        if (touchMode == 1) {
                            // The listener is only attached to iv_Image1, so this check holds for
                            // every event it receives.
                            if (v == iv_Image1) {
                                // Pans by the offset since the last event; for example, anchor
                                // (100, 200) and finger at (112, 195) move the image by (12, -5).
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
                            // spacing is squared, so this is the squared ratio: fingers 100 px
                            // apart and then 110 px apart give 12100 / 10000 = 1.21.
                            float scale = (spacing / lastSpacing);

                            if (event.getPointerCount() > 1) {
                                touchView.Zoom(scale);
                            } else {
                                // Only one finger is left, so the gesture drops back to panning.
                                touchMode = 1;
                            }
                        }
                        break;
                }
                // These lines read pointer index 1. With a single finger MotionEvent throws, the
                // catch absorbs it, and touchMode keeps what the switch set. With two fingers,
                // including ACTION_POINTER_DOWN, which no case matches, they store the new
                // baseline and switch to mode 3 so the next move zooms.
                lastSpacing = spacing(event);
                rotationAngle = rotation(event);
                touchMode = 3;
                midPoint(pinchMidPoint, event);
            } catch (Exception ex) {
                // The error is only printed, and the event is still reported as handled.
                System.out.println("error:" + ex.getMessage());
            }
            // Returning true keeps the rest of the gesture's events coming to this listener.
            return true;
        }
    }

    /**
     * Squared distance between pointers 0 and 1; because the square root is skipped, Zoom receives
     * the ratio of squared distances.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return x * x + y * y;
    }

    /**
     * Direction from pointer 1 to pointer 0, in degrees from -180 to 180 as atan2 yields.
     */
    private float rotation(MotionEvent event) {
        double delta_x = event.getX(0) - event.getX(1);
        double delta_y = event.getY(0) - event.getY(1);
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Writes the average of the first two pointers into the PointF passed in, reusing it rather
     * than allocating a new one.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
