/*
 * The click phase endpoint of a view: click phase nodes feed their passes to its
 * ViewClickController.
 */
package garravan.ui.input.phase

import garravan.ui.interaction.view.ViewClickController

class ViewClickPhaseEndpoint internal constructor(
    @JvmField internal val input: ViewClickController,
) : NativeClickPhaseEndpoint
