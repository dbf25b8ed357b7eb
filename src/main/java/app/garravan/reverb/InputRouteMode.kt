/*
 * Which microphone the recorder prefers: whatever the platform routes (AUTO), or the built-in
 * microphone even when a headset is connected. storageCode is the persisted 0/1 code.
 */
package app.garravan.reverb

enum class InputRouteMode(val storageCode: Boolean, val labelRes: Int) {
    AUTO(false, R.string.input_route_auto),
    BUILT_IN(true, R.string.input_route_built_in);

    companion object {
        @JvmStatic
        fun fromStorageCode(code: Int): InputRouteMode? =
            entries.firstOrNull { (if (it.storageCode) 1 else 0) == code }
    }
}
