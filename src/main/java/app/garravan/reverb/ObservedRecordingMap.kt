/*
 * Recordings keyed by id (the Library's selection and its deletions waiting for Undo) that report
 * every change to their owner, so a put, remove or clear republishes the Library.
 */
package app.garravan.reverb

class ObservedRecordingMap(private val onChange: () -> Unit) : LinkedHashMap<String, RecordingEntity>() {
    override fun put(key: String, value: RecordingEntity): RecordingEntity? =
        super.put(key, value).also { if (it != value) onChange() }

    override fun remove(key: String): RecordingEntity? = super.remove(key)?.also { onChange() }

    override fun clear() {
        if (isEmpty()) return
        super.clear()
        onChange()
    }
}
