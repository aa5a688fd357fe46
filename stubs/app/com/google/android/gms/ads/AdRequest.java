// Stand-in for the ad service's SDK: not the real library. It shows no ads of its own.
package com.google.android.gms.ads;

/**
 * Stand-in: a request for an ad; it carries nothing.
 */
public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
