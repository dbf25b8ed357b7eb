/*
 * A function object that always yields no screen-reader announcer, returning null on each call.
 */
package app.garravan.reverb.nativeui

internal class NullResultA : () -> NativePlainTextScreenReaderAnnouncer? {
    override fun invoke(): NativePlainTextScreenReaderAnnouncer? = null
}
