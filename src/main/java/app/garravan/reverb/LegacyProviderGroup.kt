/*
 * Groups a key, values and a rejection holder through three constructors that store different
 * types in the untyped fields. Each method casts the fields back to the types one constructor
 * stores. The String constructor supports slot restoring: value() and rejectPresent() mark slots
 * in a copy of the values, and saveRemainder() writes back what is left. The File constructor
 * supports owns().
 */
package app.garravan.reverb

import java.io.File
import garravan.ui.reverb.ReverbIncidentActions

class LegacyProviderGroup {
    val key: Any
    var values: Any?
    val rejected: Any?
    var consumed = false
    var remaining: Any? = null

    constructor(
        key: IncidentPresentation,
        consumed: Boolean,
        values: Boolean?,
        rejected: ReverbIncidentActions,
        remaining: Any,
    ) {
        this.key = key
        this.consumed = consumed
        this.values = values
        this.rejected = rejected
        this.remaining = remaining
    }

    constructor(key: String, values: List<Any?>, rejected: ArrayList<LegacySavedUiRejection>) {
        this.key = key
        this.values = values
        this.rejected = rejected
        // remaining starts as a copy of values, and each consumed slot is set to null in it.
        remaining = ArrayList(values)
    }

    internal constructor(values: ActiveRecordingSessionMarker?, key: File, rejected: Any?) {
        this.key = key
        this.values = values
        this.rejected = rejected
    }

    fun consume(index: Int) {
        (remaining as ArrayList<Any?>)[index] = null
        consumed = true
    }

    /**
     * Matches on file equality and on owner identity. The marker must equal the stored value, or,
     * once the group is consumed, be null or equal a copy of the stored value.
     */
    internal fun owns(marker: ActiveRecordingSessionMarker?, file: File, owner: Any?): Boolean {
        val values = values as ActiveRecordingSessionMarker?
        return (key as File) == file && rejected === owner &&
            (marker == values || values != null && consumed && (marker == null || marker == values.copy()))
    }

    /**
     * A null slot is simply consumed, and no rejection is recorded for it.
     */
    fun rejectPresent(index: Int, reason: String) {
        if ((values as List<*>)[index] == null) {
            consume(index)
            return
        }
        (rejected as ArrayList<LegacySavedUiRejection>).add(LegacySavedUiRejection(key as String, index, reason))
    }

    /**
     * Writes back only if some slot was consumed. Example: values [a,b] where a is restored gives
     * remaining [null,b], so [null,b] is saved. If both slots are consumed the key maps to null.
     */
    fun saveRemainder(saveable: LinkedHashMap<String, List<Any?>?>) {
        if (consumed) {
            val output = remaining as ArrayList<Any?>
            saveable[key as String] = output.takeIf { value -> value.any { item -> item != null } }
        }
    }

    /**
     * A null slot counts as consumed and returns null. A non-null restore result consumes the
     * slot. A null result records a rejection, keeps the slot in remaining and returns null.
     */
    fun value(index: Int, restore: (Any) -> Any?): Any? {
        val stored = (values as List<*>)[index]
        if (stored == null) {
            consume(index)
            return null
        }
        val restored = restore(stored)
        if (restored != null) {
            consume(index)
            return restored
        }
        (rejected as ArrayList<LegacySavedUiRejection>)
            .add(LegacySavedUiRejection(key as String, index, "Unexpected released saver payload"))
        return restored
    }
}
