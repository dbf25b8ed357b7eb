/*
 * Provides BringIntoViewSpec as a singleton relying wholly on the interface's defaults.
 */
package garravan.ui.scroll

import garravan.ui.foundation.gestures.BringIntoViewSpec

object NativeBringIntoViewSpecDefault : BringIntoViewSpec
