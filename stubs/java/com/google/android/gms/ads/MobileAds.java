// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, not served). With no
// ad server there is nothing to configure.
package com.google.android.gms.ads;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(android.content.Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
