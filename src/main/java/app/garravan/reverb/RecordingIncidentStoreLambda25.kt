/*
 * Adds one to the operand, throwing ArithmeticException on overflow instead of wrapping.
 */
package app.garravan.reverb

import java.util.function.LongUnaryOperator

internal class RecordingIncidentStoreLambda25() : LongUnaryOperator {
    override fun applyAsLong(operand: Long): Long = Math.incrementExact(operand)
}
