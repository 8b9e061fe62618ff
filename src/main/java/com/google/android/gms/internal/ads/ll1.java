package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.internal.client.zzba;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import futures.FutureHelper;
import tasks.IndexedTask;

public final class ll1 implements lk1 {
    public final ya0 a;
    public final ScheduledExecutorService b;
    public final Executor c;

    public ll1(ya0 signalSource, ScheduledExecutorService scheduler, yb0 executor) {
        this.a = signalSource;
        this.b = scheduler;
        this.c = executor;
    }

    @Override
    public final int zza() {
        return 44;
    }

    /**
     * The timeout flag rq.I0 is read as milliseconds, and scheduler b drives that deadline.
     * Exception.class makes the xk1 handler cover any Exception the chain ends with, including the
     * timeout.
     */
    @Override
    public final d42 zzb() {
        IndexedTask asyncTask = new IndexedTask(6, this);
        b32 f = FutureHelper.transform(t32.r(FutureHelper.submit(asyncTask, this.c)), kl1.a, this.c);
        iq timeoutMs = rq.I0;
        long timeout = ((Long) zzba.zzc().a(timeoutMs)).longValue();

        return FutureHelper.catching(
                (t32) FutureHelper.withTimeout(f, timeout, TimeUnit.MILLISECONDS, this.b),
                Exception.class,
                new xk1(this, 1),
                q32.INSTANCE);
    }
}
