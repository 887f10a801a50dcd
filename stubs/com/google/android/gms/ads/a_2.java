package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's ad listener.
 */
public interface a_2 {
    /** An interstitial ad was closed. */
    void c();
}
