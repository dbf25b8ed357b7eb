/*
 * Tracks scrolling views for accessibility scroll events through state on the owning
 * ReverbAudioChoices: rate maps each view to its current Registration by identity, source holds
 * registrations with queued work, and route is a channel signalled when that set gains a member. A
 * closed registration stays retired and ignores later changes.
 */
package garravan.ui.scroll

import android.view.View
import android.view.ViewGroup
import androidx.collection.ArraySet
import java.util.IdentityHashMap
import kotlinx.coroutines.channels.SendChannel
import garravan.ui.graphics.Matrix
import garravan.ui.reverb.settings.ReverbAudioChoices

class NativeWindowScrollAccessibilityEvents {
    /** Tracks one scrolling view whose changes are queued for accessibility scroll events. */
    @Suppress("UNCHECKED_CAST")
    class Registration(
        val owner: ReverbAudioChoices,
        val source: View,
        val present: () -> Boolean,
        val subtreeTarget: () -> View?,
        val horizontal: (() -> Int)?,
        val vertical: (() -> Int)?,
    ) : AutoCloseable {
        var retired = false

        var pendingHorizontal = false

        var pendingVertical = false

        /**
         * Also false once another registration replaces this one in rate for the same view.
         */
        fun isLiveAndAttached(): Boolean =
            !owner.closed && !retired &&
                (owner.rate as IdentityHashMap<View, Registration>)[source] === this &&
                source.isAttachedToWindow &&
                Matrix.belongsTo(source, owner.dropdowns as ViewGroup)

        override fun close() {
            if (retired) return
            retired = true
            val rate = owner.rate as IdentityHashMap<View, Registration>
            // A replacement registration mapped to the same view is left in place.
            if (rate[source] === this) rate.remove(source)
            (owner.source as ArraySet<Registration>).remove(this)
            pendingHorizontal = false
            pendingVertical = false
        }

        fun layoutChanged() {
            if (!isLiveAndAttached() || !owner.isEnabled()) return
            // The signal goes out only when the set gains this entry, so repeated changes before
            // draining wake the consumer once.
            if ((owner.source as ArraySet<Registration>).add(this)) {
                (owner.route as SendChannel<Unit>).trySend(Unit)
            }
        }

        fun scrollChanged() {
            if (!isLiveAndAttached()) return
            (owner.fields as () -> Unit).invoke()
            (owner.dropdowns as ViewGroup).invalidate()
            // The fields callback and repaint above still run when present() is false; only
            // queueing is skipped.
            if (!present()) return
            pendingHorizontal = horizontal != null
            pendingVertical = vertical != null
            if ((owner.source as ArraySet<Registration>).add(this)) {
                (owner.route as SendChannel<Unit>).trySend(Unit)
            }
        }
    }
}
