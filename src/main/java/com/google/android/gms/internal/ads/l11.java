package com.google.android.gms.internal.ads;

import android.view.MotionEvent;
import android.view.View;

public final class l11 implements View.OnTouchListener {
    public final p11 p;

    public l11(p11 touchTarget) {
        this.p = touchTarget;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        this.p.j.zza();
        if (view != null) {
            view.performClick();
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
