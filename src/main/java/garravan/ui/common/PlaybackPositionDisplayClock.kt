/*
 * Owner groups a revision, a trim-mode flag and an identity, compared by value.
 */
package garravan.ui.common

class PlaybackPositionDisplayClock {
    data class Owner(
        val revision: String,
        val trimMode: Boolean,
        val identity: Any
    )
}
