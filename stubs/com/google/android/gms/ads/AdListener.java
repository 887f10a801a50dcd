/*
 * An interface with only onAdClosed, unlike the library's AdListener, which is an abstract class
 * with further callbacks.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's ad listener.
 */
public interface AdListener {
    void onAdClosed();
}
