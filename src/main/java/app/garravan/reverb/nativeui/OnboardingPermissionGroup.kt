/*
 * Keeps permission rows keyed by permission inside one layout view, along with at most one
 * ActionOwner whose callback requests permissions and whose lifecycle observer ends it. Releasing
 * that owner, through OnboardingPermissionGroupCloser or ON_DESTROY, removes the observer and
 * cancels pending row input, as does detaching the view from its window.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.onboarding.OnboardingPermission

import android.content.Context
import android.view.View

import androidx.lifecycle.LifecycleOwner

import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.DensityWithConverter

class OnboardingPermissionGroup(
    val context: Context,
    val typography: OnboardingPageTypography,
    val density: DensityWithConverter,
    val resolver: PlatformFontResolver,
    val interactions: OnboardingNativeInteractionsFactory,
) {
    class ActionOwner(
        val lifecycleOwner: LifecycleOwner,
        val request: (OnboardingPermission) -> Unit,
    ) {
        /**
         * Must be assigned before releaseOwner runs for this owner, because releasing reads it to
         * remove the observer.
         */
        lateinit var observer: OnboardingPermissionGroupObserver
    }

    /**
     * Insertion-ordered, so iteration follows the order in which rows were added.
     */
    val rows = linkedMapOf<OnboardingPermission, PermissionRow>()
    var owner: ActionOwner? = null
    var rowOrder = emptyList<OnboardingPermission>()
    val view: ReverbGroupLayout = ReverbGroupLayout(context, 20f).apply {
        addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = Unit
                override fun onViewDetachedFromWindow(view: View) = cancelPendingRowInput()
            },
        )
    }

    fun cancelPendingRowInput() {
        rows.values.forEach(PermissionRow::cancelPendingInputEvents)
    }

    // Detaches the given owner only while it is still the current one.
    fun releaseOwner(owner: ActionOwner) {
        if (this.owner !== owner) return
        this.owner = null
        owner.lifecycleOwner.lifecycle.removeObserver(owner.observer)
        cancelPendingRowInput()
    }
}
