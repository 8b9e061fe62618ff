// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (not served to this build).
// Only the member the project calls. No ad service is started and no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {
    }

    /** Reports completion at once, with a status that lists no adapters. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            // In this stub the listener runs on the caller's thread before initialize returns; the
            // library calls it later, once its adapters have started.
            listener.onInitializationComplete(new InitializationStatus() {
            });
        }
    }
}
