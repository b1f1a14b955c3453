// Stand-in for the ads service's interstitial (not served here): only the members MainActivity
// calls. There is no ad network, so loadAd loads nothing, isLoaded() stays false, show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * The listener is ignored, so it never gets callbacks; the real class calls it on ad events.
     */
    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
