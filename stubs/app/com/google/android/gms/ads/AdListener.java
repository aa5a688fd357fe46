// Stand-in for the ad service's SDK: not the real library. It shows no ads of its own.
package com.google.android.gms.ads;

/**
 * Stand-in: told when an ad closes.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
