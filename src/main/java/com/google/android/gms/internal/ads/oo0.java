package com.google.android.gms.internal.ads;

public final class oo0 implements ql2 {
    public final int a;
    public final Object b;

    public oo0(int type, Object source) {
        this.a = type;
        this.b = source;
    }

    @Override
    public final Object zzb() {
        int type = this.a;
        Object src = this.b;
        // Any type other than 0 takes the default branch, so src must then be au0.
        switch (type) {
            case 0:
                return (rt0) ((mo0) src).q;
            default:
                return ((au0)src).k;
        }
    }
}
