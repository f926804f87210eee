/*
 * Launches the app as a launcher would. It finds the LAUNCHER activity through the package manager
 * rather than by class name, so it follows whatever the manifest declares. It builds that activity
 * to resumed, prints each view depth-first with its id and size, then draws the decor view into a
 * bitmap and writes it as a PNG. The server is stopped in finally even when launching fails.
 */
package zenvenex.crazysnapphoto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import appsserver.AppsServer;
import zenvenex.crazysnapphoto.TokanData.CallAPI;

/**
 * The README's start, outside the suite (its name matches no test pattern): starts the apps-server
 * stand-in on 127.0.0.1, points the app at it, launches the LAUNCHER activity, prints its view tree
 * and saves a screenshot to target/start.png. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Serves stubs/apps.json, read relative to the working folder, on a free port.
        HttpServer server = AppsServer.start(Path.of("stubs/apps.json"), 0);
        CallAPI.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // setPackage limits the query to this app's activities.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0).get(0);
            // asSubclass throws ClassCastException if the resolved class is not an Activity.
            Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // Building with the launch intent makes getIntent return it, as on a real launch.
            Activity activity = Robolectric.buildActivity(start, launch).setup().get();
            View root = activity.getWindow().getDecorView();
            print(root, "");
            // Relies on setup having laid out the decor view, since createBitmap throws for a zero
            // width or height.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // The path is relative to the working folder, and FileOutputStream throws if target/
            // doesn't exist.
            try (OutputStream out = new FileOutputStream("target/start.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + start.getName() + "; screenshot: target/start.png");
        } finally {
            server.stop(0);
        }
    }

    private static void print(View view, String indent) {
        // Views with no id or the NO_ID value of -1 print no name; others print their resource
        // entry name, giving lines such as FrameLayout #container 480x800.
        String id = view.getId() <= 0 ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            // Recurses depth-first, indenting each level by two more spaces.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
