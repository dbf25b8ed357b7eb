/*
 * The pointer input the home blob takes: the click environment its ViewClickController works
 * against (down admission, input root, parent interest, minimum touch size, long-press ownership).
 */
package garravan.ui.reverb.home

import garravan.ui.interaction.view.NativeClickEnvironment

typealias ReverbHomePointerInput = NativeClickEnvironment
