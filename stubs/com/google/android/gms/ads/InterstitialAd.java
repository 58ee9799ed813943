// Stand-in for the ad SDK's InterstitialAd: no ad service is reached, no ad is ever loaded, so
// isLoaded() is false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    /**
     * Asks for nothing and tells the listener nothing, so a listener that loads again on failure
     * does not loop.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
