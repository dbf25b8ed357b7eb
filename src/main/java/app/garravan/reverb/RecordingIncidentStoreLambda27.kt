/*
 * Runs first and then second, returning Unit, so a throw from first skips second.
 */
package app.garravan.reverb

internal class RecordingIncidentStoreLambda27(private val first: Function0<Any?>, private val second: Function0<Any?>) : Function0<Any?> {
    override fun invoke(): Any {
        first.invoke()
        second.invoke()
        return Unit
    }
}
