package com.google.android.gms.internal.ads;

import android.os.Bundle;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ll implements dc0, v90, w32, dx0, com.google.android.gms.internal.measurement.z {
    // Selects the behaviour of toString; 0 means the Base64 hashing streams are held.
    public final int p;
    public Object q;
    public Object r;

    public ll(ao2 source, String name) {
        this.p = 6;
        this.q = source;
        this.r = name;
    }

    @Override
    public final void a() {
        ((bc0) this.q).d(new zzbui("Unable to obtain a JavascriptEngine."));
        ((g00) this.r).i();
    }

    @Override
    public final com.google.android.gms.internal.measurement.w3_2 b(com.google.android.gms.internal.measurement.n value) {
        ((com.google.android.gms.internal.measurement.w3_2) this.q).e((String) this.r, value);
        return (com.google.android.gms.internal.measurement.w3_2) this.q;
    }

    @Override
    public final void c(Object obj) {
        ((gg0) obj).p0((hp1) this.q, (jp1) this.r);
    }

    @Override
    public final void e(mh0 receiver) {
        String str = (String) this.q;
        receiver.O0("am", (Bundle) this.r, str);
    }

    @Override
    public final void h(Throwable th) {
    }

    /**
     * The two-value constructors differ only in argument order. What q and r must hold depends on
     * which interface method is then called.
     */
    public ll(Object value0, int kind, Object value1) {
        this.p = kind;
        this.q = value0;
        this.r = value1;
    }

    public ll(Object value0, Object value1, int kind) {
        this.p = kind;
        this.q = value0;
        this.r = value1;
    }

    /**
     * Sets up kind 0. Flags 10 are Base64.URL_SAFE (8) plus Base64.NO_WRAP (2). Encoded text
     * collects in a buffer starting at 4096 bytes.
     */
    public ll() {
        this.p = 0;
        this.q = new ByteArrayOutputStream(4096);
        this.r = new Base64OutputStream((ByteArrayOutputStream) this.q, 10);
    }

    @Override
    public final String toString() {
        switch (p) {
            case 0:
                // Closing the Base64 stream first flushes its final partial group into the buffer.
                // Reading before that would lose the tail.
                try {
                    ((Base64OutputStream)this.r).close();
                } catch (IOException e) {
                    nb0.zzh("HashManager: Unable to convert to Base64.", e);
                }

                try {
                    ((ByteArrayOutputStream)this.q).close();
                    return ((ByteArrayOutputStream)this.q).toString();
                } catch (IOException e) {
                    nb0.zzh("HashManager: Unable to convert to Base64.", e);
                    return "";
                } finally {
                    this.q = null;
                    this.r = null;
                }
            default:
                return super.toString();
        }
    }

    @Override
    public final void zza_2(Object obj) {
        bo2 result = (bo2) obj;
    }
}
