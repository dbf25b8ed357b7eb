/*
 * Pairs a preference value with a presence flag, so an absent key and a key holding null compare
 * unequal; equality and hash use both.
 */
package app.garravan.reverb

class DurablePreferenceValueSnapshot(val value: Any?, val present: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DurablePreferenceValueSnapshot) return false
        return present == other.present && value == other.value
    }

    override fun hashCode(): Int = present.hashCode() * 31 + (value?.hashCode() ?: 0)

    override fun toString(): String = "DurablePreferenceValueSnapshot(present=$present, value=$value)"
}
