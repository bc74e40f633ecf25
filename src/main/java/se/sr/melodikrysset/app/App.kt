package se.sr.melodikrysset.app

import android.content.Context

/**
 * Process-wide holder of the application context, set by ZapApp at start.
 */
object App {
    @JvmField
    var context: Context? = null
}
