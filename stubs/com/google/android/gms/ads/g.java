package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's interstitial ad, which is not rebuilt here: a load marks it
 * loaded, and showing it closes it at once and tells the listener.
 */
public class g {
    private a_2 listener;
    private boolean loaded;

    public g(Context context) {
    }

    public void a(String adUnitId) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void a(c_2 request) {
        loaded = true;
    }

    public boolean a() {
        return loaded;
    }

    public void b() {
        loaded = false;
        if (listener != null) {
            listener.c();
        }
    }
}
