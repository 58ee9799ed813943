// Stand-in for the ad SDK's AdListener: the callbacks MainActivity overrides, doing nothing.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
