/*
 * Stand-in for the Appnext ad SDK, which can't be had here (see README): no ad network is reached.
 */
package com.appnext.nativeads;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;

/** Receives a native ad's events on the main thread; each does nothing unless overridden. */
public class NativeAdListener {

    public void onAdLoaded(NativeAd ad, AppnextAdCreativeType creativeType) {
    }

    public void onAdClicked(NativeAd ad) {
    }

    public void onError(NativeAd ad, AppnextError error) {
    }

    public void adImpression(NativeAd ad) {
    }
}
