/*
 * Holds a group layout of permission rows keyed by arbitrary objects, plus an optional
 * EmojiProcessor owner. When the group's view detaches from its window, the current owner is
 * released: its observer is removed from the lifecycle and pending input on every row is
 * cancelled.
 */
package garravan.ui.reverb.onboarding

import android.content.Context
import android.view.View
import androidx.core.util.Pools
import androidx.emoji2.text.EmojiProcessor
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import garravan.ui.components.NativeDetailCardStyle
import garravan.ui.components.NativeGroupLayout
import garravan.ui.reverb.ReverbTextSurface
import garravan.ui.unit.DensityWithConverter

internal class OnboardingPermissionGroup(
    private val context: Context,
    private val typography: OnboardingPageTypography,
    private val density: DensityWithConverter,
    private val resolver: Pools.SimplePool<*>,
    private val inputRoot: () -> View,
    private val cardStyle: NativeDetailCardStyle,
) {
    val view = NativeGroupLayout(context, 20f, 1, ReverbTextSurface::invalidate)
    private val rows = mutableMapOf<Any, View>()
    var owner: EmojiProcessor? = null
    private var rowOrder: List<Any> = emptyList()

    init {
        view.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = Unit

                override fun onViewDetachedFromWindow(v: View) {
                    owner?.let { releaseOwner(it) }
                }
            },
        )
    }

    fun cancelPendingRowInput() {
        rows.values.forEach { it.cancelPendingInputEvents() }
    }

    fun releaseOwner(processor: EmojiProcessor) {
        // Identity check makes release idempotent: a stale processor or a second call after owner
        // is cleared returns early, so the observer is removed only once.
        if (owner !== processor) {
            return
        }
        owner = null

        val lifecycle = (processor.mSpanFactory as LifecycleOwner).lifecycle
        // Throws when no observer is set, after owner has already been cleared.
        val observer =
            processor.mGlyphChecker
                ?: throw UninitializedPropertyAccessException("lateinit property observer has not been initialized")
        lifecycle.removeObserver(observer as LifecycleObserver)
        cancelPendingRowInput()
    }
}
