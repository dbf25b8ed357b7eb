/*
 * Holds a group layout of permission rows keyed by arbitrary objects, plus an optional
 * SlotHolder3 owner. When the group's view detaches from its window, the current owner is
 * released: its observer is removed from the lifecycle and pending input on every row is
 * cancelled.
 */
package garravan.ui.reverb.onboarding

import android.content.Context
import android.view.View
import androidx.core.util.Pools
import garravan.ui.common.SlotHolder3
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import garravan.ui.components.NativeDetailCardStyle
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeTextSurface
import garravan.ui.unit.DensityWithConverter

internal class OnboardingPermissionGroup(
    internal val context: Context,
    internal val typography: OnboardingPageTypography,
    internal val density: DensityWithConverter,
    internal val resolver: Pools.SimplePool<*>,
    internal val inputRoot: () -> View,
    internal val cardStyle: NativeDetailCardStyle,
) {
    val view = NativeGroupLayout(context, 20f, 1, NativeTextSurface::invalidate)
    internal val rows = mutableMapOf<Any, View>()
    var owner: SlotHolder3? = null
    internal var rowOrder: List<Any> = emptyList()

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

    /** Passes a row's request to the current owner's permission callback; dropped without one. */
    fun request(permission: OnboardingPermission) {
        @Suppress("UNCHECKED_CAST")
        (owner?.mMetadataRepo as ((OnboardingPermission) -> Unit)?)?.invoke(permission)
    }

    fun cancelPendingRowInput() {
        rows.values.forEach { it.cancelPendingInputEvents() }
    }

    fun releaseOwner(processor: SlotHolder3) {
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
