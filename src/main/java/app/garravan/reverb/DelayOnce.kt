/*
 * A suspend function value that suspends for the given milliseconds.
 */
package app.garravan.reverb

import kotlinx.coroutines.delay

internal val delayOnce: suspend (Long) -> Unit = { milliseconds -> delay(milliseconds) }
