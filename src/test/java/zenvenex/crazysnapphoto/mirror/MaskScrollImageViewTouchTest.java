/*
 * Robolectric tests for MaskScrollImageViewTouch. They check its masked and optionally rounded
 * display image and its reset, and they check how touches reach its click and long-click
 * listeners. Each test starts from the view laid out at 100 by 80 inside an activity, holding a
 * 200 by 160 red bitmap, with index 4 and listeners that record what they get. The tests drain the
 * main looper with idle() after each step that changes layout, image or touches, so anything
 * posted there runs before the asserts. The touch tests also sleep in real time so the view's
 * timing can pass.
 */
package zenvenex.crazysnapphoto.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Masked rendering, and taps and holds that reach the listeners. */
@RunWith(RobolectricTestRunner.class)
public class MaskScrollImageViewTouchTest {

    private MaskScrollImageViewTouch view;
    /**
     * Records the index handed to the click listener, one entry per reported click. JUnit makes a
     * new instance for each test, so the list starts empty each time.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private final List<Integer> longClicks = new ArrayList<>();

    @Before
    public void layOutWithPicture() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MaskScrollImageViewTouch(activity);
        // The 100 by 80 size matters later: outline() samples at (3, 40), and
        // clearedPictureIsNoLongerDrawn samples the centre (50, 40).
        activity.setContentView(view, new ViewGroup.LayoutParams(100, 80));
        // Idles first so the layout pass runs before the bitmap is set.
        idle();
        view.setImageBitmap(solid(200, 160, Color.RED));
        idle();
        // Index 4 is the value each listener test expects back.
        view.setIndex(4);
        // Sets mClickListener as a field directly; the lambda adds every index it receives.
        view.mClickListener = clicks::add;
        view.setCustomeLongClickListener(longClicks::add);
    }

    @Test
    public void displayImageHasRoundedTransparentCornersOnlyWithARadius() {
        // Asked for the bitmap's own size, 200 by 160. With the radius still 0, the corner pixel
        // stays opaque.
        Bitmap square = view.getDispalyImage(200, 160);
        assertEquals(200, square.getWidth());
        assertEquals(160, square.getHeight());
        assertEquals(255, Color.alpha(square.getPixel(0, 0)));
        assertEquals(Color.RED, square.getPixel(100, 80));

        // With radius 20, the corners (0,0) and (199,159) fall outside the rounded rectangle and
        // turn transparent, while the edge midpoint (100,1) stays red, so only the corners are
        // cut.
        view.setRadius(20);
        Bitmap round = view.getDispalyImage(200, 160);
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(0, Color.alpha(round.getPixel(199, 159)));
        assertEquals(Color.RED, round.getPixel(100, 80));
        assertEquals(Color.RED, round.getPixel(100, 1));

        // With the radius back at 0, turning on the shadow by itself leaves the top edge's
        // midpoint transparent.
        view.setRadius(0);
        view.setIsUsingShadow(true);
        assertEquals(0, Color.alpha(view.getDispalyImage(200, 160).getPixel(100, 1)));
    }

    @Test
    public void clearedPictureIsNoLongerDrawn() {
        // Clearing with null must also stop drawing: the view draws onto a white bitmap, and the
        // centre must not come out red.
        view.setImageBitmap(null);
        idle();
        Bitmap drawn = solid(100, 80, Color.WHITE);
        view.draw(new Canvas(drawn));
        assertNotEquals(Color.RED, drawn.getPixel(50, 40));
    }

    @Test
    public void toRoundCornerClearsOnlyTheCorners() {
        // A 50 by 40 bitmap with radius 10 keeps its size, loses only its corners, and keeps blue
        // at the centre and at the top edge's midpoint.
        Bitmap round = MaskScrollImageViewTouch.toRoundCorner(solid(50, 40, Color.BLUE), 10);
        assertEquals(50, round.getWidth());
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(0, Color.alpha(round.getPixel(49, 39)));
        assertEquals(Color.BLUE, round.getPixel(25, 20));
        assertEquals(Color.BLUE, round.getPixel(25, 0));
    }

    @Test
    public void resetClearsPictureZoomAndSettings() {
        // Changes zoom, radius, rectangle flag and mask first, so the reset has each of them to
        // undo.
        view.Zoom(2f);
        view.setRadius(20);
        view.setDrowRectangle(true);
        view.setMask(solid(2, 2, Color.BLACK));
        view.ResetImageView();
        idle();
        assertNull(view.getDrawable());
        assertEquals(1f, view.getScale(), 0.001f);
        assertFalse(view.isDrowRect);
        assertNull(view.getMask());

        // After the reset, pixel (0,0) is red again, so the radius of 20 set before the reset was
        // cleared as well.
        view.setImageBitmap(solid(200, 160, Color.RED));
        idle();
        assertEquals(Color.RED, view.getDispalyImage(100, 80).getPixel(0, 0));
    }

    @Test
    public void tapClicksWithItsIndexAndNoLongClick() throws InterruptedException {
        // Turns the outline on so the tap's colour can be read through outline().
        view.setDrowRectangle(true);
        touch(MotionEvent.ACTION_DOWN, 50, 40);
        // 150 ms between down and up keeps this a tap. The later one-second sleep lets any pending
        // long-click time pass, so the empty list shows that none fired.
        Thread.sleep(150);
        touch(MotionEvent.ACTION_UP, 50, 40);
        Thread.sleep(1000);
        idle();
        assertEquals(List.of(4), clicks);
        assertTrue(longClicks.isEmpty());
        assertEquals(Color.GREEN, outline());
    }

    @Test
    public void holdLongClicksOnceAndTurnsTheOutlineRed() throws InterruptedException {
        view.setDrowRectangle(true);
        touch(MotionEvent.ACTION_DOWN, 50, 40);
        // Polls every 50 ms for up to 60 rounds (3 s), draining the looper each round, until the
        // long click arrives. The extra 500 ms afterwards shows it fires only once.
        for (int i = 0; i < 60 && longClicks.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        Thread.sleep(500);
        idle();
        assertEquals(List.of(4), longClicks);
        assertEquals(Color.RED, outline());
    }

    @Test
    public void noLongClickWhenSwitchedOffOrAfterADrag() throws InterruptedException {
        // First pass: long clicks are off, so a one-second hold gives none. Second pass: a
        // 20-pixel move right after down must stop the hold from long-clicking.
        view.setIsLongclick(false);
        touch(MotionEvent.ACTION_DOWN, 50, 40);
        Thread.sleep(1000);
        idle();
        touch(MotionEvent.ACTION_UP, 50, 40);
        assertTrue(longClicks.isEmpty());

        view.setIsLongclick(true);
        touch(MotionEvent.ACTION_DOWN, 50, 40);
        touch(MotionEvent.ACTION_MOVE, 70, 40);
        Thread.sleep(1000);
        idle();
        assertTrue(longClicks.isEmpty());
    }

    /** The colour of the outline's left edge as the view draws it. */
    private int outline() {
        // Draws onto black, so an undrawn pixel reads as black; (3, 40) lies on the left edge at
        // mid-height.
        Bitmap drawn = solid(100, 80, Color.BLACK);
        view.draw(new Canvas(drawn));
        int pixel = drawn.getPixel(3, 40);
        // Sorts the pixel into GREEN or RED with loose thresholds so small colour differences
        // don't matter. Any other pixel is returned as it is and fails the caller's assert.
        return Color.green(pixel) > 200 && Color.red(pixel) < 60 ? Color.GREEN
                : Color.red(pixel) > 200 && Color.green(pixel) < 60 ? Color.RED : pixel;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Stamps both times with the current uptime, then drains the looper so the view's handling
        // has run before the test goes on.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    private static Bitmap solid(int width, int height, int color) {
        // ARGB_8888 keeps an alpha channel, which the corner checks read.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void idle() {
        // Runs every task that is due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
