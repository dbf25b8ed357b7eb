/*
 * Kind 0 dismisses the error on a NativeCaptureUiOwner. Any other kind syncs a ParagraphView's
 * substitution cache with its current substitution text, then schedules relayout and redraw. The
 * cache is dropped when there is no substitution, refreshed or created when the text differs, and
 * kept when it already matches.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import app.garravan.reverb.NativeCaptureUiOwner
import kotlin.jvm.internal.FunctionReferenceImpl

class SubstitutionRefreshAction(
    arity: Int,
    receiver: Any?,
    ownerClass: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Byte
) : () -> Unit, FunctionReferenceImpl(arity, receiver, ownerClass, name, signature, flags) {
    override fun invoke() {
        when (kind.toInt()) {
            0 -> {
                val owner = receiver as NativeCaptureUiOwner
                owner.dismissError()
            }

            else -> {
                val view = receiver as ParagraphView
                val substitution = view.substitution.substitution
                when {
                    // A null substitution drops the cache, and the relayout steps below still run.
                    substitution == null -> view.substitutionCache = null
                    // Text equal to the cached text leaves the cache and its metrics unchanged.
                    view.substitutionCache?.text != substitution -> {
                        view.substitutionCache = view.substitutionCache
                            ?.also { cache ->
                                // An existing cache keeps its density; only the text inputs are refreshed.
                                cache.text = substitution
                                cache.style = view.textStyle
                                cache.resolver = view.fontResolver
                                cache.softWrap = view.softWrap
                                cache.maximumLines = view.maximumLines
                                cache.overflow = view.overflow
                                cache.invalidateMetrics()
                            }
                            ?: ParagraphView.ParagraphCache(
                                text = substitution,
                                style = view.textStyle,
                                density = view.originalCache.density,
                                resolver = view.fontResolver,
                                softWrap = view.softWrap,
                                maximumLines = view.maximumLines,
                                overflow = view.overflow
                            )
                    }
                }
                // Font observation is cleared, then layout and drawing are requested on every
                // path, even when the cache was unchanged.
                view.clearFontObservation()
                view.requestLayout()
                view.invalidate()
                // The translationSemanticsPosted flag keeps at most one semantics invalidation
                // queued, and one is posted only while the view is attached to a window.
                if (view.isAttachedToWindow && !view.translationSemanticsPosted) {
                    view.translationSemanticsPosted = true
                    view.postOnAnimation(view.translationSemanticsInvalidation)
                }
            }
        }
    }
}
