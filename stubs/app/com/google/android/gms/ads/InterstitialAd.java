// Stand-in for the ad service's SDK: not the real library. It shows no ads of its own.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in: loading makes the ad ready; showing it closes it at once through the listener.
 */
public final class InterstitialAd {

    private AdListener listener;
    private boolean loaded;
    private static int shown;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        shown++;
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    /**
     * How many interstitials were shown in this process.
     */
    public static int getShownCount() {
        return shown;
    }
}
