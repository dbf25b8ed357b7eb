/*
 * The range editor's observable fields: each wraps a runtime cell so that a write stores the new
 * value first and then calls changed, which therefore always reads the new value.
 */
package app.garravan.reverb

import garravan.ui.runtime.FloatCell
import garravan.ui.runtime.IntCell
import garravan.ui.runtime.MutableFloatState
import garravan.ui.runtime.MutableIntState
import garravan.ui.runtime.MutableState
import garravan.ui.runtime.ValueState

fun <T> rangeUiState(state: ValueState<T>, changed: () -> Unit): MutableState<T> = object : MutableState<T> {
    override fun getValue(): T = state.value

    override fun setValue(value: T) {
        state.setValue(value)
        changed()
    }
}

fun rangeUiState(state: FloatCell, changed: () -> Unit): MutableFloatState = object : MutableFloatState {
    override fun getFloatValue(): Float = state.floatValue

    override fun setFloatValue(value: Float) {
        state.setFloatValue(value)
        changed()
    }
}

fun rangeUiState(state: IntCell, changed: () -> Unit): MutableIntState = object : MutableIntState {
    override fun getIntValue(): Int = state.intValue

    override fun setIntValue(value: Int) {
        state.setIntValue(value)
        changed()
    }
}
