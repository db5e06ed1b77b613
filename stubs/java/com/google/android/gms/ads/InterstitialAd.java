// Stand-in for Google Mobile Ads' interstitial ad, which is not rebuilt here: Main only holds a field of it.
package com.google.android.gms.ads;

public class InterstitialAd {
}
