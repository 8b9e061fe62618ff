/*
 * Drags a window-manager overlay: on press it records the layout position and the raw screen touch
 * point, and on each move it offsets that position by the finger's travel and relayouts the
 * service's overlay.
 */
package app.ui

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import oh.mypackage.hasnoname.FloatingSpeedService

// Moves the floating overlay along with the finger
internal class DragTouchListener(
    private val params: WindowManager.LayoutParams,
    private val service: FloatingSpeedService
) : View.OnTouchListener {

    private var initialX = 0
    private var initialY = 0
    private var touchX = 0f
    private var touchY = 0f

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                initialX = params.x
                initialY = params.y
                touchX = event.rawX
                touchY = event.rawY
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Raw coordinates are screen-based, so moving the overlay under the finger does
                // not skew the delta; e.g. a press at 100 moved to 130 puts x 30 past its start.
                val dx = (event.rawX - touchX).toInt()
                val dy = (event.rawY - touchY).toInt()

                params.x = initialX + dx
                params.y = initialY + dy

                service.windowManager?.updateViewLayout(
                    service.overlayLayout,
                    params
                )
                return true
            }
        }
        return false
    }
}
