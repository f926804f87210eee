/*
 * Shows a grid of other apps when this screen opens and asks for confirmation through a dialog on
 * back press. The app list comes from a JSON answer cached in preferences under "exit_json".
 * setAppInListback compares the time stored under "time_of_get_app_EXIT" with now, then either
 * shows the cache or, when online and the cache is six or more hours old, fetches a new answer on
 * a new thread. The fetch stores that answer with a new timestamp and runs setAppInListback again.
 * The three static lists hold icons, names and links in the same order for the grid adapter and
 * its click handler. The exit dialog must exist before showNativeAd runs, since setViews looks up
 * the ad views inside it.
 */
package zenvenex.crazysnapphoto.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appnext.base.Appnext;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.appnext.nativeads.MediaView;
import com.appnext.nativeads.NativeAd;
import com.appnext.nativeads.NativeAdListener;
import com.appnext.nativeads.NativeAdRequest;
import com.appnext.nativeads.NativeAdView;

import zenvenex.crazysnapphoto.Adapters.AppList_Adapter;
import zenvenex.crazysnapphoto.MainActivity;
import zenvenex.crazysnapphoto.R;
import zenvenex.crazysnapphoto.TokanData.CallAPI;
import zenvenex.crazysnapphoto.TokanData.PreferencesUtils;
import zenvenex.crazysnapphoto.Views.Glob;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackActivity extends Activity {

    /**
     * Parallel lists indexed by grid position; they are static, so they outlive this activity, and
     * showMoreAppsback clears and refills all three together.
     */
    public static ArrayList<String> listIcon = new ArrayList<>();
    public static ArrayList<String> listName = new ArrayList<>();
    public static ArrayList<String> listUrl = new ArrayList<>();
    private GridView grid_More_Apps;
    private PreferencesUtils pref;
    /**
     * Whole hours since the last stored fetch time; setAppInListback sets it, and it is 0 when
     * that time cannot be parsed.
     */
    private int totalHours = 0;
    /**
     * Set after the first successful fetch, so an empty "data" array or an empty answer does not
     * start another fetch in a loop.
     */
    private boolean isAlreadyCall = false;

    private LinearLayout nativeAdContainer;
    private Dialog dialog;
    private LinearLayout adViewLayout,adsContainerLayout;


    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    private ImageView imageView;
    private TextView textView;
    private MediaView mediaView;
    private ProgressBar progressBar;
    private Button button;
    private TextView rating;
    private TextView description;
    private ArrayList<View> viewArrayList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, which follows.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.activity_back);

        // pref must be set before setAppInListback, which reads the cached time and JSON from it.
        pref = PreferencesUtils.getInstance(BackActivity.this);
        grid_More_Apps=findViewById(R.id.grid_More_Apps);



        setAppInListback();

    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; the dialog's two buttons decide what happens.
        opendialogexit();
    }
    private void opendialogexit() {

        // Kept in a field because setViews and the button handlers reach the dialog after this
        // method builds it.
        dialog = new Dialog(BackActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customdailog2);
        // Not cancelable, so back or an outside touch cannot dismiss it; only btn_no or btn_yes
        // closes it.
        dialog.setCancelable(false);


        // Called after setContentView so that setViews can find the ad views in customdailog2.
        showNativeAd();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btn_no=dialog.findViewById(R.id.btn_no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts MainActivity as a fresh task, clearing the current task's activities,
                // then finishes this one.
                Intent intent = new Intent(BackActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                BackActivity.this.startActivity(intent);
                BackActivity.this.finish();

                dialog.dismiss();
            }
        });

        Button btn_yes=dialog.findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                dialog.dismiss();
                finish();
                // Closes this activity and every activity below it in the same task.
                finishAffinity();

            }
        });

        dialog.show();

    }
    private void setAppInListback() {

        Calendar cal = Calendar.getInstance();
        // Same pattern as setTimeForAppback, so the stored string parses back with this format;
        // only second precision is kept.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String currentTime = dateFormat.format(cal.getTime());
        String storedTime = pref.getPrefString("time_of_get_app_EXIT");

        try {
            Date currentDate = dateFormat.parse(currentTime);
            Date storedDate = dateFormat.parse(storedTime);
            // Example: a stored time 7 h 59 min before now gives diff 28,740,000 ms, which integer
            // division by 3,600,000 turns into 7 hours.
            long diff = currentDate.getTime() - storedDate.getTime();
            totalHours = (int) (diff / (60 * 60 * 1000));
        }catch (Exception e){
            e.printStackTrace();
            totalHours = 0;
        }

        // Under six hours the cache counts as fresh; a negative value (stored time later than now)
        // falls through to the online check, as does 6 or more.
        if(totalHours>=0 && totalHours<6){
            showMoreAppsback();
        }else if(isOnline()){
            callApiForApplistback();
        }else{
            showMoreAppsback();
        }
    }
    void setTimeForAppback() {


        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String currentTime = dateFormat.format(cal.getTime());
        // Stamping the time here makes the following setAppInListback see about 0 hours, so it
        // shows the new cache instead of fetching again.
        pref.setPrefString("time_of_get_app_EXIT",currentTime);


    }
    private void callApiForApplistback() {
        // The network call runs off the main thread; its success callback stores the answer and
        // reruns the decision.
        new Thread(new Runnable() {
            @Override
            public void run() {

                CallAPI.callGet("","exit_1/"+Glob.appID,false,new CallAPI.ResultCallBack() {
                    @Override
                    public void onSuccess(int code, String response) {
                        // Set before rerunning setAppInListback, so an empty list in this answer
                        // stops there instead of fetching again.
                        isAlreadyCall = true;
                        System.out.println("Response-"+response);
                        System.out.println("Code-"+code);
                        pref.setPrefString("exit_json",response);
                        setTimeForAppback();
                        setAppInListback();
                    }
                    // Failures and cancellation are ignored: the cache and timestamp stay as they
                    // were, so a later open of this screen fetches again if the cache is still
                    // stale.
                    @Override
                    public void onFailure(int code, String response) {
                    }
                    @Override
                    public void onCancelled() {
                    }
                });
            }
        }).start();

    }
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connection that is still being set up counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    private void showMoreAppsback() {

        String exitJson = pref.getPrefString("exit_json");
        // TextUtils.isEmpty treats null and "" alike, so either one reaches the fetch in the else
        // branch.
        if(!TextUtils.isEmpty(exitJson)) {

            try {
                JSONObject jsonObject = new JSONObject(exitJson);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                // Lists are cleared only when the new array has entries, so an empty array leaves
                // the previous lists as they were.
                if(jsonArray.length()>0) {
                    listIcon.clear();
                    listName.clear();
                    listUrl.clear();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject subObject = jsonArray.getJSONObject(i);
                        String name = subObject.getString("application_name");
                        String appUrl = subObject.getString("application_link");
                        // A missing key in any entry throws JSONException, which ends the loop and
                        // leaves the lists partly filled with no adapter set.
                        String appIcon = subObject.getString("icon");
                        System.out.println("photo_name -" + name);
                        System.out.println("photo_link -" + appUrl);
                        System.out.println("photo_icon -" + appIcon);

                        // The icon field is a file name, joined to a fixed image base path to form
                        // the full image address.
                        listIcon.add("http://apps.example/images/" + appIcon);
                        listName.add(name);
                        listUrl.add(appUrl);
                    }
                    AppList_Adapter adapterApp = new AppList_Adapter(BackActivity.this, listUrl, listIcon, listName);
                    // The adapter is set on the UI thread because this method can also be reached
                    // from the fetch callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            grid_More_Apps.setAdapter(adapterApp);
                        }
                    });
                } else{
                    if (!isAlreadyCall)
                    callApiForApplistback();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else
        {
            // Same guard as above: a successful empty answer is cached as "" and lands here again.
            if (!isAlreadyCall)
            callApiForApplistback();
        }
        // Attached on every call, even when no data is shown; it reads listUrl at click time, so
        // it follows the lists' latest contents.
        grid_More_Apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                // Position indexes listUrl, which matches the adapter order because both are
                // filled by the same loop.
                Uri uri = Uri.parse(listUrl.get(position));
                Intent in = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(in);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(BackActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }

            } });
    }


    private void showNativeAd() {

        // The ad library is initialised before the NativeAd is created.
        Appnext.init(this);

        // setViews must run before the listener fires, since onAdLoaded fills the fields it sets.
        setViews();
        nativeAd = new NativeAd(this,getString(R.string.appnextnativeaddd));
        nativeAd.setPrivacyPolicyColor(0);

        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(NativeAd ad, AppnextAdCreativeType creativeType) {
                super.onAdLoaded(ad, creativeType);

                // Hides the loading spinner, then fills the dialog's ad views from the loaded ad
                // and registers the click targets collected by setViews.
                progressBar.setVisibility(View.GONE);

                ad.downloadAndDisplayImage(imageView, ad.getIconURL());
                textView.setText(ad.getAdTitle());
                ad.setMediaView(mediaView);
                rating.setText(ad.getStoreRating());
                description.setText(ad.getAdDescription());
                ad.registerClickableViews(viewArrayList);
                ad.setNativeAdView(nativeAdView);



            }

            @Override
            public void onAdClicked(NativeAd ad) {
                super.onAdClicked(ad);
            }

            @Override
            public void onError(NativeAd ad, AppnextError error) {
                super.onError(ad, error);

                // On error the spinner is hidden as well, so the dialog stops showing progress;
                // the ad views stay empty.
                progressBar.setVisibility(View.GONE);

                Toast.makeText(getApplicationContext(),"Error loading ads",Toast.LENGTH_SHORT).show();

            }

            @Override
            public void adImpression(NativeAd ad) {
                super.adImpression(ad);

            }
        });
        // Asks for all creative types with STATIC_ONLY caching and short, low-quality video.
        nativeAd.loadAd(new NativeAdRequest()
                .setCachingPolicy(NativeAdRequest.CachingPolicy.STATIC_ONLY)
                .setCreativeType(NativeAdRequest.CreativeType.ALL)
                .setVideoLength(NativeAdRequest.VideoLength.SHORT)
                .setVideoQuality(NativeAdRequest.VideoQuality.LOW));


    }


    private void setViews() {

        // Every lookup uses dialog, so this must follow setContentView on it in opendialogexit; a
        // missing id leaves the field null.
        nativeAdView = dialog.findViewById(R.id.na_view);
        imageView = dialog.findViewById(R.id.na_icon);
        textView = dialog.findViewById(R.id.na_title);
        mediaView = dialog.findViewById(R.id.na_media);
        progressBar = dialog.findViewById(R.id.progressBar);
        button = dialog.findViewById(R.id.install);
        rating = dialog.findViewById(R.id.rating);
        description = dialog.findViewById(R.id.description);

        // Only these two views are registered as clickable in onAdLoaded; the title, icon, rating
        // and description are not.
        viewArrayList = new ArrayList<>();
        viewArrayList.add(button);
        viewArrayList.add(mediaView);

    }





}
