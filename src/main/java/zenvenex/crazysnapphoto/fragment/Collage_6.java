/*
 * Shows one photo in a ten-tile collage. Gestures on the first tile pan and zoom a
 * MaskScrollImageViewTouch, and every frame it returns is copied into all ten tiles. onCreateView
 * inflates the collage_6 layout; bindView finds the tiles, runs Effects.applyEffect12 on the fifth
 * tile and wires the touch view; then the first tile shows MainActivity.originBitmap. The touch
 * listener carries touchMode, lastTouchPoint and lastSpacing across events, so one finger calls
 * PostTranslate and two fingers call Zoom. Tile touches and touch-view clicks report focus to
 * mFocusListener when it is not null.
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

import zenvenex.crazysnapphoto.Activities.Effects;
import zenvenex.crazysnapphoto.MainActivity;
import zenvenex.crazysnapphoto.R;
import zenvenex.crazysnapphoto.mirror.MaskScrollImageViewTouch;

public class Collage_6 extends Fragment {
    Bitmap sourceBitmap;
    MaskScrollImageViewTouch touchView;
    Bitmap mirrorBitmap;

    /**
     * Focus listener the host may set; while it is null nothing is reported, and both uses check.
     */
    public OnfocusChangedListener mFocusListener;
    View rootView;
    /**
     * Degrees between the first two pointers, rewritten on each two-pointer event.
     */
    float rotationAngle;
    /**
     * Gesture state for the listener: 0 before any touch, 1 one-finger pan, 2 right after one of
     * several fingers lifts, 3 two-finger pinch.
     */
    int touchMode = 0;
    private ImageView iv_Image1;
    private ImageView iv_Image10;
    private ImageView iv_Image2;
    private ImageView iv_Image3;
    private ImageView iv_Image4;
    private ImageView iv_Image5;
    private ImageView iv_Image6;
    private ImageView iv_Image7;
    private ImageView iv_Image8;
    private ImageView iv_Image9;

    private void applyTouch() {
        // Only iv_Image1 takes gestures; the other nine tiles display frames.
        iv_Image1.setOnTouchListener(new ImageViewOnTouchListener());
    }

    /**
     * Looks up all ten tiles before any of them is used; onCreateView calls this before setImages
     * and applyTouch.
     */
    private void bindView() {
        iv_Image1 = rootView.findViewById(R.id.iv_Image1);
        iv_Image2 = rootView.findViewById(R.id.iv_Image2);
        iv_Image3 = rootView.findViewById(R.id.iv_Image3);
        iv_Image4 = rootView.findViewById(R.id.iv_Image4);
        iv_Image5 = rootView.findViewById(R.id.iv_Image5);
        iv_Image6 = rootView.findViewById(R.id.iv_Image6);
        iv_Image7 = rootView.findViewById(R.id.iv_Image7);
        iv_Image8 = rootView.findViewById(R.id.iv_Image8);
        iv_Image9 = rootView.findViewById(R.id.iv_Image9);
        iv_Image10 = rootView.findViewById(R.id.iv_Image10);

        // Runs on the fifth tile after lookup and before the touch view is wired;
        // setMirrorImageBitmap later puts new bitmaps into this tile as well.
        Effects.applyEffect12(iv_Image5);

        touchView = rootView.findViewById(R.id.mainTouchView);
        touchView.setImageBitmap(MainActivity.originBitmap);
        // A click on the touch view is treated as gaining focus.
        touchView.mClickListener = new MaskScrollImageViewTouch.OnCustomeClickListener() {
            @Override
            public void CustomeClick(int i) {
                if (mFocusListener != null) {
                    mFocusListener.onFocusChange(true);
                }
            }
        };
        // Each frame produced by the touch view goes to all ten tiles through
        // setMirrorImageBitmap.
        touchView.mMoveListener = new MaskScrollImageViewTouch.OnMoveListener() {
            @Override
            public void onMove(Bitmap bitmap) {
                setMirrorImageBitmap(bitmap);
            }
        };
        // Double-tap zoom is disabled, so zoom comes only from pinching.
        touchView.setDoubleTapToZoomEnabled(false);
    }

    /**
     * Squared distance between pointers 0 and 1; the square root is never taken, so the zoom
     * factor is a squared ratio.
     */
    private float spacing(MotionEvent motionEvent) {
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        float y = motionEvent.getY(0) - motionEvent.getY(1);
        return (x * x) + (y * y);
    }

    /**
     * Angle from pointer 1 to pointer 0 in degrees, from -180 to 180 as atan2 gives.
     */
    private float rotation(MotionEvent motionEvent) {
        return (float) Math.toDegrees(Math.atan2(motionEvent.getY(0) - motionEvent.getY(1),
                motionEvent.getX(0) - motionEvent.getX(1)));
    }

    /**
     * Stores the midpoint of the first two pointers in the caller's PointF.
     */
    private void midPoint(PointF pointF, MotionEvent motionEvent) {
        pointF.set((motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f,
                (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f);
    }

    /**
     * Host-side focus callback; this code only passes true.
     */
    public interface OnfocusChangedListener {
        void onFocusChange(boolean isfocuse);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflates before bindView, which looks views up in rootView.
        rootView = layoutInflater.inflate(R.layout.collage_6, viewGroup, false);
        bindView();
        sourceBitmap = MainActivity.originBitmap;
        setImages();
        applyTouch();
        return rootView;
    }

    private void setImages() {
        iv_Image1.setImageBitmap(sourceBitmap);
    }

    /**
     * The old bitmap is recycled only when it is not the new one, not null and not yet recycled,
     * so passing the current frame again does not destroy it.
     */
    public void setMirrorImageBitmap(Bitmap image) {
        if (!(mirrorBitmap == image || mirrorBitmap == null || mirrorBitmap.isRecycled())) {
            mirrorBitmap.recycle();
        }
        // A null image just clears the field; no tile is changed.
        mirrorBitmap = null;
        if (image != null) {
            mirrorBitmap = image;
            iv_Image1.setImageBitmap(mirrorBitmap);
            iv_Image2.setImageBitmap(mirrorBitmap);
            iv_Image3.setImageBitmap(mirrorBitmap);
            iv_Image4.setImageBitmap(mirrorBitmap);
            iv_Image5.setImageBitmap(mirrorBitmap);
            iv_Image6.setImageBitmap(mirrorBitmap);
            iv_Image7.setImageBitmap(mirrorBitmap);
            iv_Image8.setImageBitmap(mirrorBitmap);
            iv_Image9.setImageBitmap(mirrorBitmap);
            iv_Image10.setImageBitmap(mirrorBitmap);
        }
    }

    /**
     * Anchor for pan deltas, refreshed after every pan step.
     */
    PointF lastTouchPoint = new PointF();
    /**
     * Squared spacing at the last two-pointer event; starting at 5 keeps the first ratio's divisor
     * non-zero.
     */
    float lastSpacing = 5f;
    PointF pinchMidPoint = new PointF();


    private class ImageViewOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Every event reports focus before the gesture is handled.
            if (mFocusListener != null) {
                mFocusListener.onFocusChange(true);
            }
            try {
                // Masking removes the pointer index, so a lift of any finger lands in
                // ACTION_POINTER_UP.
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // The first finger begins a pan anchored where it touched down.
                        touchMode = 1;
                        lastTouchPoint.set(motionEvent.getX(), motionEvent.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == 1) {
                            // This listener is attached only to iv_Image1, so the test passes for
                            // every event it gets.
                            if (view == iv_Image1) {
                                // Moves the image by the finger's offset since the last event; for
                                // example, (60, 60) to (75, 52) moves it by (15, -8).
                                touchView.PostTranslate(motionEvent.getX() - lastTouchPoint.x,
                                        motionEvent.getY() - lastTouchPoint.y);
                            }
                            lastTouchPoint.set(motionEvent.getX(), motionEvent.getY());
                        } else if (touchMode == 2) {
                            touchMode = 1;
                            lastTouchPoint.set(motionEvent.getX(), motionEvent.getY());
                        }
                        if (touchMode == 3) {
                            float spacing = spacing(motionEvent);
                            // spacing values are squared: 90 px then 60 px apart gives 3600 /
                            // 8100, about 0.44, which zooms out.
                            float scale = spacing / lastSpacing;
                            if (motionEvent.getPointerCount() > 1) {
                                touchView.Zoom(scale);
                            } else {
                                // A single remaining finger drops the gesture back to panning.
                                touchMode = 1;
                            }
                        }
                        break;
                    // One of several fingers lifts.
                    case MotionEvent.ACTION_POINTER_UP:
                        // Returns before the lines below, which would put the lift back in mode 3.
                        touchMode = 2;
                        return true;
                }
                // Needs pointer index 1. With one finger MotionEvent throws, the catch swallows
                // it, and touchMode keeps its value from the switch. With two fingers, including
                // ACTION_POINTER_DOWN, which no case handles, the baseline is stored and mode 3
                // starts so the next move zooms.
                lastSpacing = spacing(motionEvent);
                rotationAngle = rotation(motionEvent);
                touchMode = 3;
                midPoint(pinchMidPoint, motionEvent);
            } catch (Exception e) {
                // The failure is only printed; the event is still consumed.
                System.out.println("error:" + e.getMessage());
            }
            // Consuming every event keeps the rest of the gesture flowing to this listener.
            return true;
        }
    }
}
