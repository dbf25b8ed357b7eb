/*
 * LinkedHashMap of recordings by string key that calls changed whenever a mutation alters its
 * contents. That covers clear on a non-empty map, put of a value not equal to the previous one,
 * and remove of a present key. putAll calls changed once for each differing entry.
 */
package app.garravan.reverb

class NativeLibraryControllerObservedRecordingMap(val changed: () -> Unit) : LinkedHashMap<String, RecordingEntity>() {
    override fun clear() {
        if (isNotEmpty()) {
            super.clear()
            changed()
        }
    }

    override fun put(key: String, value: RecordingEntity): RecordingEntity? =
        super.put(key, value).also { previous -> if (previous != value) changed() }

    override fun putAll(from: Map<out String, RecordingEntity>) {
        from.forEach { (key, value) -> if (super.put(key, value) != value) changed() }
    }

    override fun remove(key: String): RecordingEntity? = super.remove(key)?.also { changed() }
}
