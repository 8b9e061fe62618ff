/*
 * Static helper that removes a rectangle from the canvas's current clip; clipOutRect needs API 26
 * or higher.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.RectF;

public final class CanvasUtils {
    public static void clipOutRect(Canvas canvas, RectF rectF) {
        canvas.clipOutRect(rectF);
    }
}
