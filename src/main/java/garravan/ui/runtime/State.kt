/*
 * Factories for the runtime's value cells and the operators that let a Kotlin property delegate to
 * one with `by`: an object cell, an int cell and a float cell.
 */
package garravan.ui.runtime

import kotlin.reflect.KProperty

fun <T> mutableStateOf(value: T): ValueState<T> = ValueState(value)

fun mutableIntStateOf(value: Int): IntCell = IntCell().apply { intValue = value }

fun mutableFloatStateOf(value: Float): FloatCell = FloatCell().apply { floatValue = value }

operator fun <T> State<T>.getValue(thisObj: Any?, property: KProperty<*>): T = value

operator fun <T> MutableState<T>.setValue(thisObj: Any?, property: KProperty<*>, value: T) {
    this.value = value
}

operator fun MutableIntState.getValue(thisObj: Any?, property: KProperty<*>): Int = intValue

operator fun MutableIntState.setValue(thisObj: Any?, property: KProperty<*>, value: Int) {
    intValue = value
}

operator fun MutableFloatState.getValue(thisObj: Any?, property: KProperty<*>): Float = floatValue

operator fun MutableFloatState.setValue(thisObj: Any?, property: KProperty<*>, value: Float) {
    floatValue = value
}
