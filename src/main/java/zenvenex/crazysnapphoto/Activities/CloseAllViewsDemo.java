/*
 * Finishes itself and every activity under it in its task as soon as it is created, showing
 * nothing.
 */
package zenvenex.crazysnapphoto.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class CloseAllViewsDemo extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishAffinity();
        finish();
    }


}
