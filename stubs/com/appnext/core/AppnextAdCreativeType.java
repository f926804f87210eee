/*
 * Stand-in for the Appnext ad SDK, which can't be had here (see README): no ad network is reached.
 */
package com.appnext.core;

/** The kind of creative that a loaded ad carries. */
public enum AppnextAdCreativeType {
    STATIC
}
