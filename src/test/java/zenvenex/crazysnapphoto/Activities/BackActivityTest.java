/*
 * Runs BackActivity under Robolectric against a local HTTP server that serves a JSON file, which
 * each test rewrites through serve. The activity keeps a cached list in preferences under
 * exit_json, with its fetch time under time_of_get_app_EXIT, and fetches again once that cache is
 * six hours old. The tests seed the cache with cache, then check the grid, BackActivity's static
 * lists and the stored preferences. The fetch runs off the main thread, so tests sleep or poll
 * with waitFor while idling the main looper until results land.
 */
package zenvenex.crazysnapphoto.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.nativeads.NativeAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import appsserver.AppsServer;
import zenvenex.crazysnapphoto.MainActivity;
import zenvenex.crazysnapphoto.R;
import zenvenex.crazysnapphoto.TokanData.CallAPI;
import zenvenex.crazysnapphoto.TokanData.PreferencesUtils;
import zenvenex.crazysnapphoto.Views.Glob;

/** The exit screen's more-apps grid, its exit dialog, and CloseAllViewsDemo. */
@RunWith(RobolectricTestRunner.class)
public class BackActivityTest {

    private static final String APP = "{\"application_name\":\"%s\",\"application_link\":\"market://details?id=%s\",\"icon\":\"%s.png\"}";
    /**
     * Milliseconds in an hour, used to set the cache's age.
     */
    private static final long HOUR = 60 * 60 * 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path data;
    private HttpServer server;
    private PreferencesUtils pref;

    @Before
    public void startServer() throws Exception {
        // A fresh file per test, so one test's served list never leaks into the next.
        data = folder.newFile("apps.json").toPath();
        // Written before the server starts so the first request already finds Alpha and Beta.
        serve("[" + app("Alpha") + "," + app("Beta") + "]");
        // Port 0 takes any free port; the real one is read back from the server's address into
        // baseUrl.
        server = AppsServer.start(data, 0);
        CallAPI.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The lists are statics that outlive an activity, so they are emptied before each test to
        // keep earlier results from showing through.
        BackActivity.listName.clear();
        BackActivity.listUrl.clear();
        BackActivity.listIcon.clear();
        pref = PreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void noCacheFetchesTheListAndStoresIt() {
        BackActivity activity = open();
        // The adapter is set only when fetched data arrives, so its presence signals the fetch is
        // done.
        waitFor(() -> grid(activity).getAdapter() != null);
        assertEquals(List.of("Alpha", "Beta"), shownNames(activity));
        assertTrue(pref.getPrefString("exit_json").contains("Alpha"));
        assertFalse(pref.getPrefString("time_of_get_app_EXIT").isEmpty());
    }

    @Test
    public void cacheUnderSixHoursShowsWithoutARequest() throws Exception {
        // One minute short of six hours still counts as fresh.
        String stored = cache("[" + app("Cached") + "]", 6 * HOUR - 60 * 1000);
        BackActivity activity = open();
        assertEquals(List.of("Cached"), shownNames(activity));
        // Gives any background fetch time to finish; an unchanged timestamp and list then show
        // that none ran.
        Thread.sleep(500);
        idle();
        assertEquals(stored, pref.getPrefString("time_of_get_app_EXIT"));
        assertEquals(List.of("Cached"), shownNames(activity));
    }

    @Test
    public void cacheSixHoursOldIsFetchedAgain() {
        // Exactly six hours old must already trigger a fetch, so the boundary is inclusive.
        String stored = cache("[" + app("Cached") + "]", 6 * HOUR);
        BackActivity activity = open();
        waitFor(() -> grid(activity).getAdapter() != null);
        assertEquals(List.of("Alpha", "Beta"), shownNames(activity));
        // The stored time changes only when a fetch rewrote the cache.
        assertNotEquals(stored, pref.getPrefString("time_of_get_app_EXIT"));
    }

    @Test
    public void emptyDataKeepsThePreviousList() throws Exception {
        // The first open fills the static lists with Alpha and Beta.
        BackActivity first = open();
        waitFor(() -> grid(first).getAdapter() != null);
        serve("[]");
        // Seven hours old forces a fetch, which now returns an empty array.
        cache("[" + app("Cached") + "]", 7 * HOUR);
        BackActivity activity = open();
        // The empty answer is still stored, in the same {"data":[...]} shape as a full one.
        waitFor(() -> pref.getPrefString("exit_json").equals("{\"data\":[]}"));
        Thread.sleep(300);
        idle();
        // No adapter is set for an empty list, and the static lists keep the first open's names.
        assertNull(grid(activity).getAdapter());
        assertEquals(List.of("Alpha", "Beta"), BackActivity.listName);
    }

    @Test
    public void emptyAnswerIsFetchedOnlyOnce() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // A separate server that answers every request with 200 and no body, counting the requests
        // in calls.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            calls.incrementAndGet();
            // A length of -1 tells HttpServer there is no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        CallAPI.baseUrl = "http://127.0.0.1:" + empty.getAddress().getPort() + "/";
        try {
            open();
            Thread.sleep(500);
            // One empty reply must not lead to a second request within half a second.
            assertEquals(1, calls.get());
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void failedCallLeavesGridAndCacheAsTheyWere() throws Exception {
        // The value exit_json must still hold after both failed calls, matching what cache stored.
        String json = "{\"data\":[" + app("Cached") + "]}";
        String stored = cache("[" + app("Cached") + "]", 7 * HOUR);
        // An appID with no entry in the served file; the grid must still end up without an
        // adapter.
        Glob.appID = "unknown";
        try {
            BackActivity notFound = open();
            Thread.sleep(500);
            idle();
            assertNull(grid(notFound).getAdapter());
        } finally {
            // Restored in finally because Glob.appID is static and later tests depend on it.
            Glob.appID = "zenvenex.crazysnapphoto";
        }
        // Nothing listens on the port any more, so the call fails at connect and CallAPI reports
        // onFailure with -1.
        server.stop(0);
        BackActivity nothingListening = open();
        Thread.sleep(500);
        idle();
        assertNull(grid(nothingListening).getAdapter());
        // Neither failure may rewrite the cached list or its time.
        assertEquals(json, pref.getPrefString("exit_json"));
        assertEquals(stored, pref.getPrefString("time_of_get_app_EXIT"));
    }

    @Test
    public void tappingACellOpensItsLinkOrToastsWithNothingToOpenIt() {
        BackActivity activity = open();
        waitFor(() -> grid(activity).getAdapter() != null);
        GridView grid = grid(activity);
        // Position 1 is Beta because the server lists Alpha before Beta; the click must start an
        // ACTION_VIEW on Beta's link.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=Beta", opened.getDataString());

        // With checkActivities(true) Robolectric refuses intents that no activity resolves, so the
        // next market link can't open and the activity must toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backShowsADialogThatBackKeepsAndNoFillHidesTheProgress() {
        // No ad fill was prepared for this load, so the dialog hides its progress bar and toasts
        // the error.
        Dialog dialog = exitDialog(open());
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Error loading ads", ShadowToast.getTextOfLatestToast());
        // Back on the dialog must not dismiss it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void loadedAdShowsIconTitleRatingAndDescription() throws Exception {
        // An 8x8 green PNG in the temp folder; its file URI is given as the ad's icon.
        File icon = folder.newFile("icon.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(icon)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NativeAd.fillNextLoad(icon.toURI().toString(), "Ad title", "4.5", "Ad description");
        Dialog dialog = exitDialog(open());
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Ad title", text(dialog, R.id.na_title));
        assertEquals("4.5", text(dialog, R.id.rating));
        assertEquals("Ad description", text(dialog, R.id.description));
        // The icon loads asynchronously, so it is polled for rather than read at once.
        waitFor(() -> ((ImageView) dialog.findViewById(R.id.na_icon)).getDrawable() != null);
    }

    @Test
    public void noRestartsMainActivityInANewTask() {
        BackActivity activity = open();
        exitDialog(activity).findViewById(R.id.btn_no).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Only these two flags are checked; any others set on the intent are masked away.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, started.getFlags() & flags);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void yesClosesTheApp() {
        BackActivity activity = open();
        Dialog dialog = exitDialog(activity);
        dialog.findViewById(R.id.btn_yes).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeAllViewsDemoFinishesAtOnce() {
        // setup drives create, start and resume, and the activity must already be finishing by
        // then.
        assertTrue(Robolectric.buildActivity(CloseAllViewsDemo.class).setup().get().isFinishing());
    }

    private Dialog exitDialog(BackActivity activity) {
        // Calls onBackPressed directly and idles so the dialog is showing before it is returned.
        activity.onBackPressed();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String app(String name) {
        // The lower-cased name gives the icon file, e.g. alpha.png.
        return String.format(APP, name, name, name.toLowerCase());
    }

    private void serve(String apps) throws Exception {
        // Reads Glob.appID when called, e.g. {"zenvenex.crazysnapphoto":[...]}, so the file is
        // keyed by the id current at that moment.
        Files.writeString(data, "{\"" + Glob.appID + "\":" + apps + "}");
    }

    /** Stores apps as the cached list, fetched age milliseconds ago; returns the stored time. */
    private String cache(String apps, long age) {
        // The time is stored as text in this pattern, and tests compare it as a string to tell
        // whether a fetch rewrote it.
        String time = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - age));
        // Uses the same {"data":[...]} shape that a fetch stores.
        pref.setPrefString("exit_json", "{\"data\":" + apps + "}");
        pref.setPrefString("time_of_get_app_EXIT", time);
        return time;
    }

    private static BackActivity open() {
        // setup takes the activity through to resumed, which starts its cache check or fetch.
        return Robolectric.buildActivity(BackActivity.class).setup().get();
    }

    private static GridView grid(BackActivity activity) {
        return activity.findViewById(R.id.grid_More_Apps);
    }

    private static List<String> shownNames(BackActivity activity) {
        // Idles first so posted UI work reaches the grid; only the children the grid has created
        // are read.
        idle();
        GridView grid = grid(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_app_name)).getText().toString());
        }
        return names;
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 100 rounds of 50 ms real sleep, each followed by a looper idle; the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 300 ms of Robolectric's clock, which is how
        // results posted from the fetch thread get delivered.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }
}
