package app.ui

interface FloatingSpeedListener {

    /**
     * Both speeds are delivered together in a single call.
     */
    fun onSpeedChanged(txSpeed: Long, rxSpeed: Long)
    fun onStateChanged(show: Boolean)
}
