/*
 * Adapts an untyped numeric value to formatShortTimer by converting it to Float.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.formatShortTimer

internal object HomeReadoutShortTimer : (Any?) -> Any {
    override fun invoke(float: Any?): Any {
        return formatShortTimer((float as Number).toFloat())
    }
}
