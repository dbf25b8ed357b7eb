/*
 * Builds a retention input's colour transition: channel 0 the text colour, starting at the theme's
 * onSurface, channel 1 the caret colour, starting at its primary; each frame reapplies the colours.
 */
package garravan.ui.reverb.settings

import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.graphics.Matrix
import garravan.ui.reverb.ReverbEnvironment

internal fun RetentionColorMotion(view: ReverbRetentionInputView, environment: ReverbEnvironment): ViewColorTransition =
    ViewColorTransition(
        view,
        intArrayOf(environment.theme.palette.onSurface, environment.theme.palette.primary),
        view::applyColors,
    ) { Matrix.readCachedAnimatorDurationScale(view.context) }
