/*
 * Bundles many zero-argument callbacks over one screen view into a single class, and the kind byte
 * picks in invoke which action to run or which value to return. Each instance captures the view
 * and a fixed kind, and it may be called at any time after it is built, so branches that read
 * late-set properties must allow for them being unset. Actions return Unit, queries return their
 * value directly, and any kind above 17 falls through to the last branch.
 */
package app.garravan.reverb

import android.view.ViewConfiguration

import garravan.ui.geometry.Rect

class NativeOnboardingScreenViewExternalSyntheticLambda1(
    @JvmField
    val view: NativeOnboardingScreenView,
    @JvmField
    val kind: Byte,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind.toInt()) {
            0 -> {
                view.invalidate()
                Unit
            }

            1 -> {
                // The viewport is set late, so it may not exist yet.
                try {
                    view.viewport.isAttachedToWindow
                } catch (e: UninitializedPropertyAccessException) {
                    false
                }
            }

            2 -> {
                // Steps back one page and clamps at zero, so a settled page of 0 navigates to 0
                // rather than -1.
                view.navigate(maxOf(view.pager.settledPage - 1, 0))
                Unit
            }

            3 -> view.viewport.placedPages

            4 -> {
                val attachedPageMask = view.viewport.attachedPageMask
                val list = ArrayList<Int>(3)
                for (i in 0 until 3) {
                    // Bit i of the mask marks page i as attached, so a mask of 5 (binary 101)
                    // yields [0, 2]; only the lowest three bits are ever read.
                    if (((1 shl i) and attachedPageMask) != 0) {
                        list.add(i)
                    }
                }
                list
            }

            5 -> NativeOnboardingScreenView.beyondBoundsFocusLambda2(view)

            6 -> view.layoutDirection == 1

            7 -> view

            8 -> Rect(0.0f, 0.0f, view.width.toFloat(), view.height.toFloat())

            9 -> view.viewport

            10 -> view.preview

            11 -> view.externalAccessibilityOcclusion.invoke()

            12 -> {
                view.invalidate()
                Unit
            }

            13 -> ViewConfiguration.get(view.context).scaledTouchSlop.toFloat()

            14 -> ViewConfiguration.get(view.context).scaledMaximumFlingVelocity.toFloat()

            15 -> {
                view.pointer.retireRemovedClicks()
                Unit
            }

            16 -> requireNotNull(view.inputScope)

            17 -> NativeOnboardingScreenView.initLambda4(view)

            else -> NativeOnboardingScreenView.initLambda6(view)
        }
    }
}
