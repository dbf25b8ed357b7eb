/*
 * One AutoCloseable type that carries three untyped slots plus a kind byte. On close, it casts the
 * slots to the types that kind expects and undoes a single registration: an EmojiCompat init
 * callback, a scroll or pull-refresh observer, a clip predicate, a clip lease, a renderer token,
 * or a group of other closers. Kinds 3, 6 and the fallback share a BooleanRef so that repeated
 * closes act once.
 */
package garravan.ui.text

import android.view.View
import androidx.emoji2.text.EmojiCompat
import app.garravan.reverb.NativeIncidentsScreenOwner
import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.nativeui.NativeLibraryPullRefreshOwner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import garravan.ui.common.`SegmentedSelector$$ExternalSyntheticLambda0`
import garravan.ui.components.NativeActionSheetAccessibility
import garravan.ui.reverb.ReverbGlyphViewLambda3
import garravan.ui.reverb.ReverbTextSheetCloseCallback
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.unit.closeAccessibilityLeases

class NativeEmojiFontsLambda1(
    private val owner: Any?,
    private val state: Any?,
    private val callback: Any?,
    private val kind: Byte
) : AutoCloseable {
    override fun close() {
        // Each kind fixes what owner, state and callback must hold, and a mismatch throws
        // ClassCastException at the cast.
        when (kind.toInt()) {
            0 -> {
                val closed = owner as Ref.BooleanRef
                val emojiCompat = state as EmojiCompat
                val registration = callback as NativeEmojiFontsObserveCallback
                // The shared flag is cleared and the callback unregistered on every close, since
                // this kind has no guard.
                closed.element = false
                emojiCompat.unregisterInitCallback(registration)
            }

            6 -> {
                val closed = owner as Ref.BooleanRef
                val scrollState = state as NativeVerticalScrollState
                val observer = callback as ReverbTextSheetCloseCallback
                // The flag makes a second close a no-op. The observer is removed by identity, so a
                // distinct but equal observer stays, and a new array replaces the old one.
                if (!closed.element) {
                    closed.element = true
                    scrollState.positionObservers =
                        scrollState.positionObservers.filter { it !== observer }.toTypedArray()
                }
            }

            5 -> {
                val accessibility = owner as NativeActionSheetAccessibility
                val predicateOwner = state as `SegmentedSelector$$ExternalSyntheticLambda0`
                val predicate = callback
                // The predicate is restored only while extraClip still holds predicateOwner, so a
                // clip installed since then is left alone.
                if (accessibility.extraClip === predicateOwner) {
                    accessibility.extraClip = predicate as Function1<*, *>
                }
            }

            4 -> {
                val ui = owner as NativeEmojiFontsLambda1
                val jobs = state as NativeEmojiFontsLambda1
                val scopes = callback as ReverbGlyphViewLambda3
                // The three are closed in this fixed order, and if one throws, the later ones are
                // not closed.
                ui.close()
                jobs.close()
                scopes.close()
            }

            3 -> {
                val removed = owner as Ref.BooleanRef
                val view = state as NativeLibraryPullRefreshOwner
                val observer = callback as ReverbTextSheetCloseCallback
                if (!removed.element) {
                    removed.element = true
                    view.observers = view.observers.filterNot { it === observer }.toTypedArray()
                }
            }

            2 -> {
                val renderer = owner as NativeMainScreenView
                val view = state as View
                val token = callback
                // The entry is removed only if the view still maps to this same token, so a lease
                // taken later for the view survives.
                if (renderer.clipLeases[view] === token) {
                    renderer.clipLeases.remove(view)
                }
            }

            1 -> {
                val job = owner as Job?
                val screenOwner = state as NativeIncidentsScreenOwner
                val token = callback
                // The job is always cancelled, while renderer and token are cleared only if the
                // owner still holds this token.
                job?.cancel()
                if (screenOwner.rendererToken === token) {
                    screenOwner.renderer = null
                    screenOwner.rendererToken = null
                }
            }

            else -> {
                val closed = owner as Ref.BooleanRef
                val scope = state as ReverbGlyphViewLambda3
                val job = callback as ReverbGlyphViewLambda3
                if (!closed.element) {
                    closed.element = true
                    closeAccessibilityLeases(listOf(scope, job), null)
                }
            }
        }
    }
}
