// Stand-in for Play services ads' InterstitialAd: loads no ad.
package com.google.android.gms.ads;

public class InterstitialAd {
    public void loadAd(AdRequest request) {
    }
}
