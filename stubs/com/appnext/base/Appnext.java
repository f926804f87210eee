/*
 * Stand-in for the Appnext ad SDK, which can't be had here (see README): no ad network is reached.
 */
package com.appnext.base;

import android.content.Context;

public class Appnext {

    /** The real SDK starts its services here; the stand-in has none. */
    public static void init(Context context) {
    }
}
