/*
 * Drives MainActivity under Robolectric. pick plays the gallery's part by registering a blue
 * 400x300 PNG under a content URI and delivering it as the pick result. The collage tests press a
 * button, idle the looper, and inspect the container's fragment, its touch view and the numbered
 * cells. showsCollage checks that drawing the touch view puts its rendering into every cell the
 * layout has. The touch tests send one- and two-pointer events to cell 1 and read the touch view's
 * scale and matrix.
 */
package zenvenex.crazysnapphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import zenvenex.crazysnapphoto.Activities.BackActivity;
import zenvenex.crazysnapphoto.fragment.Collage_3;
import zenvenex.crazysnapphoto.fragment.Collage_4;
import zenvenex.crazysnapphoto.fragment.Collage_5;
import zenvenex.crazysnapphoto.fragment.Collage_6;
import zenvenex.crazysnapphoto.mirror.FastBitmapDrawable;
import zenvenex.crazysnapphoto.mirror.MaskScrollImageViewTouch;

/** The collage screen and leaving it, run from MainActivity as the program starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The ten cell ids in order; cell(n) looks up CELLS[n - 1], and collages with fewer cells lack
     * the later ids.
     */
    private static final int[] CELLS = {R.id.iv_Image1, R.id.iv_Image2, R.id.iv_Image3, R.id.iv_Image4,
            R.id.iv_Image5, R.id.iv_Image6, R.id.iv_Image7, R.id.iv_Image8, R.id.iv_Image9, R.id.iv_Image10};

    private Activity activity;

    @Before
    public void start() {
        // originBitmap is static, so it is cleared before each activity starts to keep one test's
        // photo out of the next.
        MainActivity.originBitmap = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsButtonsAndCollage3() {
        for (int id : new int[]{R.id.btn_pick, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertTrue(collage() instanceof Collage_3);
        // Before any pick, the cell holds a BitmapDrawable with no bitmap.
        assertNull(((BitmapDrawable) cell(1).getDrawable()).getBitmap());
    }

    @Test
    public void pickedPhotoReachesTheCollage() {
        Bitmap photo = pick(Activity.RESULT_OK);
        // The decoded photo is a new bitmap, so it is matched by width and pixel colour rather
        // than by identity.
        assertEquals(photo.getWidth(), MainActivity.originBitmap.getWidth());
        assertEquals(Color.BLUE, MainActivity.originBitmap.getPixel(5, 5));
        // The cell and the touch view must hold the very same bitmap object as originBitmap.
        assertSame(MainActivity.originBitmap, ((BitmapDrawable) cell(1).getDrawable()).getBitmap());
        assertSame(MainActivity.originBitmap, ((FastBitmapDrawable) touchView().getDrawable()).getBitmap());
    }

    @Test
    public void cancelledPickChangesNothing() {
        pick(Activity.RESULT_CANCELED);
        assertNull(MainActivity.originBitmap);
        assertNull(((BitmapDrawable) cell(1).getDrawable()).getBitmap());
    }

    @Test
    public void collage3MirrorsIntoFiveCellsWithDoubleTap() {
        showsCollage(R.id.btn_3, Collage_3.class, 5, true);
    }

    @Test
    public void collage4MirrorsIntoSixCells() {
        showsCollage(R.id.btn_4, Collage_4.class, 6, false);
    }

    @Test
    public void collage5MirrorsIntoSixCells() {
        showsCollage(R.id.btn_5, Collage_5.class, 6, false);
    }

    @Test
    public void collage6MirrorsIntoTenCellsAndCell5KeepsItsEffect() {
        showsCollage(R.id.btn_6, Collage_6.class, 10, false);
        for (int i = 1; i <= 10; i++) {
            // Only cell 5 carries a colour filter, and it keeps it after the render that replaced
            // its bitmap.
            assertEquals("cell " + i, i == 5, cell(i).getColorFilter() != null);
        }
    }

    @Test
    public void pinchZoomsAndDragPansTheTouchView() {
        pick(Activity.RESULT_OK);
        MaskScrollImageViewTouch touchView = touchView();
        float scale = touchView.getScale();
        ImageView first = cell(1);
        long t = SystemClock.uptimeMillis();
        // The first finger goes down at (50, 50); the next event adds a second pointer to form a
        // pinch.
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // The action ORed with index 1 shifted by ACTION_POINTER_INDEX_SHIFT marks pointer 1 as
        // the one going down.
        first.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20));
        // Spread 20 then 30 widens the fingers from 40 to 60 pixels apart, so the scale must grow.
        first.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 30));
        assertTrue(touchView.getScale() > scale);

        float[] before = new float[9];
        // Indices 2 and 5 of the 3x3 matrix are its x and y translation.
        touchView.getImageViewMatrix().getValues(before);
        // A fresh single-finger drag of (-20, -10) must move both translations by more than half a
        // pixel.
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 30, 40, 0));
        float[] after = new float[9];
        touchView.getImageViewMatrix().getValues(after);
        assertNotEquals(before[2], after[2], 0.5f);
        assertNotEquals(before[5], after[5], 0.5f);
    }

    @Test
    public void liftingOneFingerOfAPinchLetsTheOtherPanInEveryCollage() {
        pick(Activity.RESULT_OK);
        for (int button : new int[]{R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6}) {
            activity.findViewById(button).performClick();
            idle();
            ImageView first = cell(1);
            long t = SystemClock.uptimeMillis();
            first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 50, 0));
            first.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20));
            first.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 30));
            // Lifting pointer 1 leaves finger 0 at x 20 (50 minus 30).
            first.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30));
            float[] before = new float[9];
            touchView().getImageViewMatrix().getValues(before);
            // The first move repeats the remaining finger's position, so only the second, to (10,
            // 40), moves it; x must change in every collage.
            first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, 50, 0));
            first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 40, 0));
            float[] after = new float[9];
            touchView().getImageViewMatrix().getValues(after);
            // The message names the collage class, so a failure shows which layout broke.
            assertNotEquals(collage().getClass().getSimpleName(), before[2], after[2], 0.5f);
        }
    }

    @Test
    public void backOpensTheExitScreen() {
        activity.onBackPressed();
        assertEquals(BackActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Two pointers around (50, 50), spread apart from each other by twice the given distance. */
    private static MotionEvent twoFingers(long time, int action, float spread) {
        // With spread 20 the pointers sit at x 30 and 70, both at y 50.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 50 - spread : 50 + spread;
            coords[i].y = 50;
        }
        // Two pointers, precision 1 on both axes, and zero for meta state, buttons, device, edge
        // flags, source and flags.
        return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void showsCollage(int button, Class<? extends Fragment> type, int cells, boolean doubleTap) {
        pick(Activity.RESULT_OK);
        activity.findViewById(button).performClick();
        idle();
        assertTrue(type.isInstance(collage()));
        MaskScrollImageViewTouch touchView = touchView();
        // Only collage 3 enables double tap.
        assertEquals(doubleTap, touchView.getDoubleTapEnabled());
        assertSame(MainActivity.originBitmap, ((BitmapDrawable) cell(1).getDrawable()).getBitmap());

        // Drawing into a throwaway canvas of the view's size triggers the render; cell 1 then
        // holds a new bitmap as wide as the view with blue at its centre.
        touchView.draw(new Canvas(Bitmap.createBitmap(touchView.getWidth(), touchView.getHeight(), Bitmap.Config.ARGB_8888)));
        Bitmap rendered = ((BitmapDrawable) cell(1).getDrawable()).getBitmap();
        assertEquals(touchView.getWidth(), rendered.getWidth());
        assertEquals(Color.BLUE, rendered.getPixel(rendered.getWidth() / 2, rendered.getHeight() / 2));
        // Cells up to the count must exist and share the one rendered bitmap; ids beyond it must
        // be absent from this layout.
        for (int i = 1; i <= CELLS.length; i++) {
            View view = activity.findViewById(CELLS[i - 1]);
            assertEquals("cell " + i, i <= cells, view != null);
            if (view != null) {
                assertSame("cell " + i, rendered, ((BitmapDrawable) cell(i).getDrawable()).getBitmap());
            }
        }
    }

    private Bitmap pick(int result) {
        activity.findViewById(R.id.btn_pick).performClick();
        // The button must have asked for any image through GET_CONTENT.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());

        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://photos/1");
        // Registered under a content URI so that openInputStream in the activity reads these PNG
        // bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // The data is always set, so result alone decides whether the pick counts.
        shadowOf(activity).receiveResult(request.intent, result, new Intent().setData(uri));
        // Lets work posted during the refresh run before the test inspects the views.
        idle();
        return photo;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Fragment collage() {
        // The fragment now in the container, i.e. the collage being shown.
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private ImageView cell(int number) {
        return activity.findViewById(CELLS[number - 1]);
    }

    private MaskScrollImageViewTouch touchView() {
        return activity.findViewById(R.id.mainTouchView);
    }
}
