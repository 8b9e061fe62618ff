package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.internal.client.zzba;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.GuardedBy;

/**
 * Keeps two lazily created s00 instances, each under its own lock, so building one never waits on
 * the other.
 */
@ParametersAreNonnullByDefault
public final class o00 {
    @GuardedBy("lockClient")
    public s00 c = null;
    @GuardedBy("lockService")
    public s00 d = null;
    public final Object a = new Object();
    public final Object b = new Object();

    public final s00 a(Context context, sb0 sb, ts1 ts) {
        synchronized (this.a) {
            // Later calls return this first instance, and their context, sb and ts are ignored.
            if (this.c == null) {
                Object ignored = s00.b;
                // The application context is used when available. A null result falls back to the
                // given context.
                Context applicationContext = context.getApplicationContext();
                this.c = new s00(applicationContext != null ? applicationContext : context, sb,
                        (String) zzba.zzc().a(rq.a), ts);
            }
            return this.c;
        }
    }

    public final s00 b(Context context, sb0 sb, ts1 ts) {
        synchronized (this.b) {
            if (this.d == null) {
                Context applicationContext = context.getApplicationContext();
                this.d = new s00(applicationContext != null ? applicationContext : context, sb,
                        (String) js.a.d(), ts);
            }
            return this.d;
        }
    }
}
