/*
 * Rolls the settings back by writing every captured value into one fresh editor and committing it.
 * The silence gate is skipped when it was not part of this commit, and auto-start is skipped when
 * it was never staged. autoStartRestorable records whether auto-start came back exactly, and that
 * decides whether the policy becomes unavailable.
 */
package app.garravan.reverb

import android.content.SharedPreferences
import kotlin.jvm.internal.Ref.BooleanRef

// Writes the captured preference values back.
internal class PersistWriteAction(
    private val preferences: SharedPreferences,
    private val rollbackValues: Map<String, DurablePreferenceValueSnapshot>,
    val writeSilence: Boolean,
    val autoStartWritten: BooleanRef,
    val autoStartRestorable: BooleanRef,
    val snapshot: DurablePreferenceValueSnapshot
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        val editor = preferences.edit()
        rollbackValues.forEach { (key, value) ->
            if (key == PrefKey.SILENCE_GATE && !writeSilence) return@forEach
            if (key == PrefKey.AUTO_START_AFTER_RESTART && !autoStartWritten.element) return@forEach
            editor.restoreDurablePreferenceValue(key, value)
        }
        val success: Boolean = editor.commit()
        if (autoStartWritten.element) {
            autoStartRestorable.element = success && durablePreferenceSnapshotIsExactlyRestorable(snapshot)
        }
        return success
    }

}
