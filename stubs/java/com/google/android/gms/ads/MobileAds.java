// Stand-in for Google Mobile Ads, which is not rebuilt here: it starts no ad service.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String appId) {
    }
}
