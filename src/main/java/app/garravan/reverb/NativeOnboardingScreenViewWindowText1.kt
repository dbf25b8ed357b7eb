/*
 * Wraps a clip callback as a NativeTextSemanticsClipPolicy in two modes chosen by kind: kind 0
 * holds the screen and forwards to its window text clip, and any other kind holds a function that
 * is invoked on the view. Equality, hashing and the function delegate follow the same split, so
 * policies compare by the underlying function rather than by wrapper identity.
 */
package app.garravan.reverb

import android.view.View

import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.FunctionReferenceImpl

import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.NativeTextSemanticsClipPolicy

class NativeOnboardingScreenViewWindowText1(
    @JvmField
    val target: Any,
    @JvmField
    val kind: Byte,
) : NativeTextSemanticsClipPolicy, FunctionAdapter {
    override fun equals(other: Any?): Boolean {
        return when (kind.toInt()) {
            0 -> if (other is NativeTextSemanticsClipPolicy && other is FunctionAdapter) {
                getFunctionDelegate() == other.getFunctionDelegate()
            } else {
                false
            }
            else -> if (other is NativeTextSemanticsClipPolicy && other is FunctionAdapter) {
                // The held function itself is compared with the other policy's delegate, so two
                // wrappers match when they hold equal functions.
                target == other.getFunctionDelegate()
            } else {
                false
            }
        }
    }

    override fun getFunctionDelegate(): Function<*> {
        return when (kind.toInt()) {
            0 -> FunctionReferenceImpl(
                1,
                target as NativeOnboardingScreenView,
                NativeOnboardingScreenView::class.java,
                "sourceWindowTextClip",
                "sourceWindowTextClip(Landroid/view/View;)Lsmallthingz/ui/text/view/NativeTextSemanticsClip;",
                0
            )
            else -> target as Function<*>
        }
    }

    override fun hashCode(): Int {
        return when (kind.toInt()) {
            0 -> getFunctionDelegate().hashCode()
            else -> target.hashCode()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun localClip(view: View): NativeTextSemanticsClip {
        return when (kind.toInt()) {
            0 -> (target as NativeOnboardingScreenView).sourceWindowTextClip(view)
            else -> (target as (View) -> Any?).invoke(view) as NativeTextSemanticsClip
        }
    }
}
