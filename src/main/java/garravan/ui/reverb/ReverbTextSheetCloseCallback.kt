/*
 * One zero-argument function object stands in for many bound method references, and `kind` alone
 * chooses which action `invoke()` performs. The FunctionReferenceImpl base keeps the receiver plus
 * the name and signature given at construction. Each branch casts that receiver to the type its
 * kind expects, so a kind paired with the wrong target fails with a ClassCastException. Most
 * branches return Unit, but some return a Boolean, a scroll range, a bring-into-view result, a
 * rebuilt paragraph or a snapshot. ReverbTextSheet.close builds kinds 0, 10 and 11 to release a
 * text sheet.
 */
package garravan.ui.reverb

import android.view.View
import app.garravan.reverb.nativeui.HomeAction
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref
import kotlin.math.roundToLong
import garravan.ui.common.nativeSurfaceInputAllowed
import garravan.ui.components.NativeActionSheet
import garravan.ui.components.NativeViewAnimatorScale
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Color
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.NoiseTileCacheLambda
import garravan.ui.reverb.onboarding.NativeOnboardingPagerAccessibility
import garravan.ui.reverb.onboarding.NativeOnboardingPlacedPagerViewport
import garravan.ui.reverb.settings.ReverbRetentionInputView
import garravan.ui.reverb.settings.SilenceBody
import garravan.ui.scroll.NativeAccessibilityScrollRange
import garravan.ui.scroll.NativeVerticalViewport
import garravan.ui.text.MultiParagraph
import garravan.ui.text.MultiParagraphIntrinsics
import garravan.ui.text.view.NativeSourceAccessibilityNodeProvider
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.Constraints

/**
 * `kind` is independent of `name` and `signature`, so callers must keep them consistent; only
 * `kind` affects what `invoke()` does.
 */
class ReverbTextSheetCloseCallback(
    arity: Int,
    target: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val kind: Byte,
) : FunctionReferenceImpl(arity, target, owner, name, signature, flags), () -> Any? {

    // Dispatches to the bound receiver according to which reference this instance stands for.
    override fun invoke(): Any? {
        return when (kind.toInt()) {
            0 -> {
                (receiver as NativeActionSheet).dismiss()
                Unit
            }

            1 -> {
                (receiver as ReverbIncidentsContentView).selectAllOrEnter()
                Unit
            }

            2 -> {
                val view = receiver as ReverbIncidentsContentView
                val selection = view.selection
                // Selected incidents are deleted only when input is allowed, the history can
                // mutate and something is selected. The selection values are copied into a list
                // before `consumeSelectionBack` runs.
                if (nativeSurfaceInputAllowed(view) && view.history.canMutate && selection.isNotEmpty()) {
                    view.actions.deleteMany(selection.values.toList())
                    view.consumeSelectionBack()
                }
                Unit
            }

            3 -> {
                val view = receiver as ReverbIncidentsContentView
                // A clear-all confirmation opens only under the same input and mutability checks,
                // and only when no clear sheet is already showing.
                if (nativeSurfaceInputAllowed(view) && view.history.canMutate && view.clearSheet == null) {
                    // The rows are copied now, so confirming deletes exactly the rows present when
                    // the sheet opened, even if the history changes meanwhile.
                    val incidents = view.history.rows.map { it }
                    if (incidents.isNotEmpty()) {
                        // Both lambdas capture `sheet` before it is assigned. The dismiss lambda
                        // clears `view.clearSheet` and closes the sheet only if the field still
                        // points at this sheet, so a newer sheet is not dropped.
                        val sheet = Ref.ObjectRef<ReverbIncidentClearSheet?>()
                        val created = ReverbIncidentClearSheet(
                            view,
                            view.theme,
                            view.texts,
                            NoiseTileCacheLambda(view, sheet, 7.toByte()) as () -> Unit,
                            {
                                // Confirming deletes the captured rows and then closes this sheet,
                                // clearing the view's field first as the dismiss lambda does.
                                view.actions.deleteMany(incidents)
                                if (view.clearSheet === sheet.element) view.clearSheet = null
                                sheet.element?.close()
                            },
                        )
                        sheet.element = created
                        view.clearSheet = created
                        try {
                            // If showing fails, the sheet is detached from the view and closed.
                            // Any close failure is suppressed onto the original error, which is
                            // then rethrown.
                            created.dialog.show()
                        } catch (e: Throwable) {
                            try {
                                val clearSheet = view.clearSheet
                                view.clearSheet = null
                                clearSheet?.close()
                            } catch (closeError: Throwable) {
                                e.addSuppressed(closeError)
                            }
                            throw e
                        }
                    }
                }
                Unit
            }

            4 -> {
                (receiver as ReverbLibraryPullRefreshIndicator).bindVisual()
                Unit
            }

            // Kinds 5 and 6 both ask for an animated dismiss, whereas kind 0 dismisses
            // immediately.
            5 -> {
                (receiver as NativeActionSheet).requestAnimatedDismiss()
                Unit
            }

            6 -> {
                (receiver as NativeActionSheet).requestAnimatedDismiss()
                Unit
            }

            7 -> {
                val actions = receiver as ReverbRangeEndpointActions
                // Returns true only when the owner is ready and the source window has focus.
                actions.ownerReady() && actions.sourceWindow.hasWindowFocus()
            }

            8 -> {
                (receiver as ReverbSingleLineInputView).applyColors()
                Unit
            }

            9 -> {
                (receiver as ReverbSingleLineInputView).installLineHeightSpan()
                Unit
            }

            10 -> {
                (receiver as ReverbSheetActions).close()
                Unit
            }

            11 -> {
                (receiver as ReverbSheetTextBody).close()
                Unit
            }

            12 -> {
                // Publishes the action's ink: apply retints the glyph only when its colour changed,
                // so repeated calls with an unchanged colour cause no redraw.
                (receiver as HomeAction).apply()
                Unit
            }

            13 -> {
                val pager = (receiver as NativeOnboardingPagerAccessibility).pager
                val pageWidthPx = pager.pageWidthPx
                // Scroll position in pixels is the rounded page-offset fraction times page width,
                // plus the page index times page width. For example, width 400, page 1 and
                // fraction 0.25 give 100 + 400 = 500 against a maximum of 800.
                val value = ((pager.currentPageOffsetFraction * pageWidthPx).roundToLong() +
                    pager.currentPage * pageWidthPx).toFloat()
                val maxValue = (2L * pager.pageWidthPx).toFloat()
                NativeAccessibilityScrollRange(value, maxValue)
            }

            14 -> {
                val view: View = receiver as NativeOnboardingPlacedPagerViewport
                // The viewport itself being focused counts as no focus. In that case, or when
                // nothing is focused, the result is null; otherwise the focused child's full
                // bounds are brought into view.
                val focused = view.findFocus()?.takeIf { it !== view }
                if (focused != null) {
                    Matrix.nativeBringIntoViewLocalRect(
                        view,
                        focused,
                        Rect(0.0f, 0.0f, focused.width.toFloat(), focused.height.toFloat()),
                    )
                } else {
                    null
                }
            }

            // Kinds 15 and 18 both return the animator scale's current reading.
            15 -> (receiver as NativeViewAnimatorScale).read()

            16 -> {
                (receiver as ReverbRetentionInputView).applyColors()
                Unit
            }

            17 -> {
                (receiver as ReverbRetentionInputView).installLineHeightSpan()
                Unit
            }

            18 -> (receiver as NativeViewAnimatorScale).read()

            19 -> {
                val body = receiver as SilenceBody
                // Returns true only when the body can edit and its state allows calibration.
                body.canEdit() && body.state.calibrationAllowed
            }

            20 -> {
                val view: View = receiver as NativeVerticalViewport
                // Same bring-into-view rule as kind 14, applied to a vertical viewport.
                val focused = view.findFocus()?.takeIf { it !== view }
                if (focused != null) {
                    Matrix.nativeBringIntoViewLocalRect(
                        view,
                        focused,
                        Rect(0.0f, 0.0f, focused.width.toFloat(), focused.height.toFloat()),
                    )
                } else {
                    null
                }
            }

            21 -> {
                (receiver as NativeVerticalViewport).positionChanged()
                Unit
            }

            22 -> (receiver as NativeSourceAccessibilityNodeProvider).snapshotNodes()

            23 -> {
                val view = receiver as ParagraphView
                val originalCache = view.originalCache
                // A paragraph is rebuilt only when the original cache holds a paragraph,
                // intrinsics, a previous direction and previous constraints; otherwise the result
                // is null.
                if (originalCache.paragraph != null && originalCache.intrinsics != null &&
                    originalCache.previousDirection != null
                ) {
                    val previousConstraints = originalCache.previousConstraints
                    if (previousConstraints != null) {
                        val textStyle = view.textStyle
                        val textColor = view.textColor
                        // An explicit text colour overrides the style's colour unless it is
                        // Unspecified.
                        val style = if (textColor != Color.Unspecified) textStyle.copy(textColor) else textStyle
                        val intrinsics = MultiParagraphIntrinsics(
                            originalCache.text,
                            style,
                            originalCache.density,
                            originalCache.resolver,
                        )
                        // Only the previous maximum width and height are carried into the new
                        // constraints.
                        MultiParagraph(
                            intrinsics,
                            Constraints(
                                maxWidth = previousConstraints.maxWidth,
                                maxHeight = previousConstraints.maxHeight,
                            ),
                            originalCache.maximumLines,
                            originalCache.overflow,
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            }

            else -> {
                // Kind 24 and every other value above 23 land here. This branch applies the view's
                // pending substitution text.
                val view = receiver as ParagraphView
                // A null pending text drops the substitution cache. Text equal to the cached text
                // leaves the cache untouched. Any other text creates a cache, or updates the
                // existing one in place.
                val pending = view.substitution.pending as String?
                if (pending == null) {
                    view.substitutionCache = null
                } else if (view.substitutionCache?.text != pending) {
                    val substitutionCache = view.substitutionCache
                    if (substitutionCache == null) {
                        view.substitutionCache = ParagraphView.ParagraphCache(
                            pending,
                            view.textStyle,
                            view.originalCache.density,
                            view.fontResolver,
                            view.softWrap,
                            view.maximumLines,
                            view.overflow,
                        )
                    } else {
                        // The reused cache takes the view's current style, resolver, wrapping,
                        // line limit and overflow. `invalidateMetrics` then keeps stale
                        // measurements from being reused.
                        substitutionCache.text = pending
                        substitutionCache.style = view.textStyle
                        substitutionCache.resolver = view.fontResolver
                        substitutionCache.softWrap = view.softWrap
                        substitutionCache.maximumLines = view.maximumLines
                        substitutionCache.overflow = view.overflow
                        substitutionCache.invalidateMetrics()
                    }
                }
                // Every path clears font observation and requests a fresh layout and redraw,
                // including a pending text that matches the cache.
                view.clearFontObservation()
                view.requestLayout()
                view.invalidate()
                // While `translationSemanticsPosted` is set, no further invalidation is posted.
                // Detached views never post it.
                if (view.isAttachedToWindow && !view.translationSemanticsPosted) {
                    view.translationSemanticsPosted = true
                    view.postOnAnimation(view.translationSemanticsInvalidation)
                }
                Unit
            }
        }
    }
}
