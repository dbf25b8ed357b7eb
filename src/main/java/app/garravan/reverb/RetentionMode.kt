/*
 * How the buffer limits are given: by time or by size. storageCode is the persisted 0/1 code,
 * false for TIME and true for SIZE.
 */
package app.garravan.reverb

enum class RetentionMode(val storageCode: Boolean) {
    TIME(false),
    SIZE(true);

    companion object {
        @JvmStatic
        fun fromStorageOrNull(code: Int): RetentionMode? =
            entries.firstOrNull { (if (it.storageCode) 1 else 0) == code }
    }
}
