/*
 * Adapts an untyped numeric value to formatShortFileSize by converting it to Long.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.formatShortFileSize

internal object HomeReadoutShortFileSize : (Any?) -> Any {
    override fun invoke(long: Any?): Any {
        return formatShortFileSize((long as Number).toLong())
    }
}
