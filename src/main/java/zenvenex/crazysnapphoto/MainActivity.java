/*
 * Keeps one collage fragment in R.id.container and a static originBitmap that the collages read.
 * Each collage button swaps in a new fragment. Picking a photo decodes it into originBitmap, then
 * rebuilds the current fragment's views so they use it. Back opens BackActivity instead of
 * finishing.
 */
package zenvenex.crazysnapphoto;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

import zenvenex.crazysnapphoto.Activities.BackActivity;
import zenvenex.crazysnapphoto.fragment.Collage_3;
import zenvenex.crazysnapphoto.fragment.Collage_4;
import zenvenex.crazysnapphoto.fragment.Collage_5;
import zenvenex.crazysnapphoto.fragment.Collage_6;

/**
 * Start screen: a photo button, the collage buttons 3 to 6 and the shown collage. Every collage
 * reads the picked photo from originBitmap when it builds its views.
 */
public class MainActivity extends Activity {

    /** The picked photo; null until the first pick. */
    public static Bitmap originBitmap;

    /**
     * Request code matched in onActivityResult to recognise the photo pick.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * The fragment now in the container; onActivityResult detaches and reattaches this exact
     * instance.
     */
    private Fragment collage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_pick).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE));
        findViewById(R.id.btn_3).setOnClickListener(v -> showCollage(new Collage_3()));
        findViewById(R.id.btn_4).setOnClickListener(v -> showCollage(new Collage_4()));
        findViewById(R.id.btn_5).setOnClickListener(v -> showCollage(new Collage_5()));
        findViewById(R.id.btn_6).setOnClickListener(v -> showCollage(new Collage_6()));

        // Collage 3 is set before any result can arrive, so collage is never null in
        // onActivityResult.
        showCollage(new Collage_3());
    }

    private void showCollage(Fragment fragment) {
        collage = fragment;
        // replace removes whatever collage was there; commit is queued, so the new views appear
        // only once the main thread runs it.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a URI leave both originBitmap
        // and the collage as they were.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream gives null for data it can't decode; the previous photo then stays.
            if (bitmap == null) {
                return;
            }
            // Assigned only after a successful decode, so originBitmap never becomes null once
            // set.
            originBitmap = bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            // A stream that fails to open skips the refresh too.
            return;
        }
        // Detaching and then attaching builds the collage's views again, so it reads the new photo.
        // Run together, the two would cancel out.
        getFragmentManager().beginTransaction().detach(collage).commitNow();
        getFragmentManager().beginTransaction().attach(collage).commitNow();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes this activity; it only starts BackActivity.
        startActivity(new Intent(this, BackActivity.class));
    }
}
