/*
 * Stand-in for the Appnext ad SDK, which can't be had here (see README): no ad network is reached.
 */
package com.appnext.core;

/** Why an ad did not load; the stand-in's only answer is no fill. */
public class AppnextError {
}
