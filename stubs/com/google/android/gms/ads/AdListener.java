// Stand-in for the ads service's listener (not served here): the callbacks MainActivity overrides.
// The stand-in InterstitialAd never loads an ad, so none of them is called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
