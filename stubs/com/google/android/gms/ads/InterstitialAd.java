package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's interstitial ad, which is not rebuilt here: a load marks it
 * loaded, and showing it closes it at once and tells the listener.
 */
public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * The unit id is ignored here; the library needs it set before loading.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Loaded at once in this stub, while the library loads over the network and reports
        // loading later through its listener.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        // The library shows a full-screen ad and calls onAdClosed only when the user closes it.
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
