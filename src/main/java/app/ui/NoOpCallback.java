package app.ui;

/**
 * Does no work; the static read has no other effect.
 */
public final class NoOpCallback implements app.colordialog.ColorWheelView.OnColorSelectedListener {
    @Override // app.colordialog.ColorWheelView.OnColorSelectedListener
    public final void onColorSelected(int color) {
        int defaultTarget = FloatingWindowFragment.DEFAULT_TARGET;
    }
}
