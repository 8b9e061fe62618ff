package app.ui;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import kotlin.jvm.internal.Intrinsics;

import oh.mypackage.hasnoname.MainActivity;

/**
 * Initialization result is required non-null but otherwise ignored; no action follows completion.
 */
public final class AdInitializationListener implements OnInitializationCompleteListener {
    @Override // com.google.android.gms.ads.initialization.OnInitializationCompleteListener
    public final void onInitializationComplete(InitializationStatus initializationStatus) {
        int defaultState = MainActivity.defaultState;
        Intrinsics.checkNotNullParameter(initializationStatus, "it");
    }
}
