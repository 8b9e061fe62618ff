/*
 * Stores the given TextView in a final field that is fixed for the holder's life; nothing checks
 * it for null.
 */
package app.settings;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Only the single TextView is reachable through this binding.
 */
public final class DialogSpeedIndicatorBinding {

    public final TextView text;

    // The root layout is accepted but not kept.
    public DialogSpeedIndicatorBinding(ConstraintLayout rootView, TextView text) {
        this.text = text;
    }
}
