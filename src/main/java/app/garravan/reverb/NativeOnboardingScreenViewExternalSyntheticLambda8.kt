/*
 * Groups one-argument callbacks over the screen view, chosen by kind, that answer accessibility,
 * focus and geometry questions about child views or page indices, plus one that advances the
 * back-gesture motion. Each argument arrives as Any? and is cast to the type its branch expects,
 * so passing the wrong type throws ClassCastException. Kinds 0, 1 and 6 share the same presence
 * check.
 */
package app.garravan.reverb

import android.view.View

import app.garravan.reverb.nativeui.OnboardingPageContentView

import garravan.ui.MotionDurationScale
import garravan.ui.components.NativeFloatingPredictiveMotion
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Matrix

class NativeOnboardingScreenViewExternalSyntheticLambda8(
    @JvmField
    val view: NativeOnboardingScreenView,
    @JvmField
    val kind: Byte,
) : Function1<Any?, Any?> {
    override fun invoke(o: Any?): Any? {
        when (kind.toInt()) {
            0 -> {
                val child = o as View
                return !view.closed && view.accessibility.node(child).present
            }
            1 -> {
                val child = o as View
                return !view.closed && view.accessibility.node(child).present
            }
            2 -> {
                // Walk up the hierarchy until a page is found.
                var current: View? = o as View
                // Stops at the screen itself, so a view outside the pages, or the screen, yields
                // null instead of an index; the first ancestor found in pages wins.
                while (current != null && current !== view) {
                    val index = view.pages.indexOf(current)
                    if (index >= 0) {
                        return index
                    }
                    current = current.parent as? View
                }
                return null
            }
            3 -> {
                val index = o as Int
                return buildList {
                    NativeOnboardingScreenView.beyondBoundsFocusLambda40Visit(this, view.pages[index])
                }
            }
            4 -> {
                val index = o as Int
                // Assumes every page is an OnboardingPageContentView; the rect covers the whole
                // page in its own coordinates, starting at 0,0.
                val page = view.pages[index] as OnboardingPageContentView
                return Matrix.nativeBringIntoViewLocalRect(
                    view,
                    page.sourceVerticalViewport,
                    Rect(0.0f, 0.0f, page.width.toFloat(), page.height.toFloat())
                )
            }
            5 -> {
                val child = o as View
                return Matrix.nativeBringIntoViewLocalRect(
                    view,
                    child,
                    Rect(0.0f, 0.0f, child.width.toFloat(), child.height.toFloat())
                )
            }
            6 -> {
                val child = o as View
                return !view.closed && view.accessibility.node(child).present
            }
            else -> {
                val longValue = o as Long
                val backMotion: NativeFloatingPredictiveMotion = view.backMotion
                val durationScale = view.scope.coroutineContext[MotionDurationScale.Key]
                // Without a MotionDurationScale in the scope's context the motion runs at unscaled
                // speed 1.0; the Long argument goes straight to frame.
                return backMotion.frame(durationScale?.scaleFactor ?: 1.0f, longValue)
            }
        }
    }
}
