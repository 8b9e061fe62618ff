package app.ui;

/**
 * Does no work.
 */
public final class NoOpCallback implements app.colordialog.ColorWheelView.OnColorSelectedListener {
    /**
     * The selected color is discarded, so a pick on the wheel changes nothing.
     */
    @Override // app.colordialog.ColorWheelView.OnColorSelectedListener
    public final void onColorSelected(int color) {
    }
}
