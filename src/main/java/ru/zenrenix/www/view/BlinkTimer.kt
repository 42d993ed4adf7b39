package ru.zenrenix.www.view

import ru.zenrenix.www.EverySecTimer

/**
 * Blinks the orders item of the main panel: each tick flips the panel's blinked flag and repaints
 * the item. Kotlin in this module because blinked and updateOrderBackground are internal.
 */
class BlinkTimer(private val panel: MainNavigationPanel) {

    private val timer = object : EverySecTimer(BLINK_PERIOD_MS) {
        override fun onTick() {
            panel.blinked = !panel.blinked
            panel.updateOrderBackground(panel.blinked)
        }
    }

    /**
     * Called on every menu refresh, so a running blink is left as it is.
     */
    fun start() {
        if (!timer.isLaunched()) {
            timer.start()
        }
    }

    /**
     * Stops blinking and gives the item back its normal colour.
     */
    fun stop() {
        timer.stop()
        panel.blinked = false
        panel.updateOrderBackground(false)
    }

    companion object {
        private const val BLINK_PERIOD_MS = 500
    }
}
