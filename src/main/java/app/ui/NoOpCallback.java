package app.ui;

/**
 * Does no work; the static read has no other effect.
 */
public final class NoOpCallback implements c2.d_2 {
    @Override // c2.d_2
    public final void a() {
        int defaultTarget = FloatingWindowFragment.DEFAULT_TARGET;
    }
}
