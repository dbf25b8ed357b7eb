package app.garravan.reverb

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Observes one row value and notifies the controller after a changed value is stored.
 */
internal class ObservedValue<T : Any>(
  value: T?,
  private val changed: () -> Unit,
) : ReadWriteProperty<Any?, T?> {
  private var current = value

  override fun getValue(thisRef: Any?, property: KProperty<*>): T? = current

  override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
    // Equal values are ignored, so storing the same value triggers no notification.
    if (current == value) return
    current = value
    changed()
  }
}
