/*
 * Stand-in for the Appnext ad SDK, which can't be had here (see README): no ad network is reached,
 * so loadAd answers no fill, unless a test has handed it an ad through fillNextLoad.
 */
package com.appnext.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NativeAd {

    /** The ad that the next loadAd delivers; only a test sets it. */
    private static String[] nextAd;

    private final Context context;
    private NativeAdListener listener = new NativeAdListener();
    private String[] ad;

    /**
     * placementId is ignored here, unlike the real SDK, which loads ads for that placement.
     */
    public NativeAd(Context context, String placementId) {
        this.context = context;
    }

    /** For tests: the next loadAd delivers an ad with these fields instead of no fill. */
    public static void fillNextLoad(String iconUrl, String title, String storeRating, String description) {
        nextAd = new String[]{iconUrl, title, storeRating, description};
    }

    public void setPrivacyPolicyColor(int color) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /** Answers on the main thread: onAdLoaded with a test's ad, else onError with no fill. */
    public void loadAd(NativeAdRequest request) {
        final String[] loaded = nextAd;
        nextAd = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            ad = loaded;
            if (loaded == null) {
                listener.onError(this, new AppnextError());
            } else {
                listener.onAdLoaded(this, AppnextAdCreativeType.STATIC);
            }
        });
    }

    public void downloadAndDisplayImage(ImageView imageView, String url) {
        Picasso.with(context).load(url).into(imageView);
    }

    public String getIconURL() {
        return ad[0];
    }

    public String getAdTitle() {
        return ad[1];
    }

    public String getStoreRating() {
        return ad[2];
    }

    public String getAdDescription() {
        return ad[3];
    }

    public void setMediaView(MediaView mediaView) {
    }

    /** A click on any of these views reports onAdClicked. */
    public void registerClickableViews(ArrayList<View> views) {
        for (View view : views) {
            // Here a click only reports onAdClicked; the real SDK also opens the ad's destination.
            view.setOnClickListener(v -> listener.onAdClicked(this));
        }
    }

    /** The real SDK counts an impression once the ad's view shows; here it is reported at once. */
    public void setNativeAdView(NativeAdView view) {
        listener.adImpression(this);
    }
}
