/*
 * Tints the given views with a translucent overlay: each view's background becomes its own
 * ColorDrawable, and publish sets every overlay to the transition's first color at an alpha of
 * strength (clamped to 0..1) times style.hintAlpha. clearPulse cancels any running job, zeroes the
 * strength and republishes; close also drops the token.
 */
package garravan.ui.components

import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.annotation.ColorInt
import app.garravan.reverb.nativeui.ReverbSettingsTopBarView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import garravan.ui.animation.core.Animatable
import garravan.ui.animation.view.ViewColorTransition
import kotlin.ranges.coerceIn

class NativeToolbarHint(
    val owner: ReverbSettingsTopBarView,
    val scope: CoroutineScope,
    var style: NativeToolbarStyle,
    @ColorInt hintColor: Int,
    vararg views: View,
) : AutoCloseable {
    /**
     * Building this array replaces each view's existing background.
     */
    val overlays = Array(views.size) { index ->
        ColorDrawable().also { views[index].background = it }
    }
    val progress = Animatable(0f)
    val color = ViewColorTransition(owner, intArrayOf(hintColor), ::publish, null)
    var strength = 0f
    var job: Job? = null
    var token: Any? = null

    fun clearPulse() {
        job?.cancel()
        job = null
        strength = 0f
        publish()
    }

    /**
     * Applies the style and hint color; a token new by identity restarts the pulse, a null token
     * clears it.
     */
    fun bind(style: NativeToolbarStyle, @ColorInt hintColor: Int, token: Any?) {
        this.style = style
        color.retarget(hintColor)
        if (token !== this.token) {
            this.token = token
            clearPulse()
            if (token != null) job = scope.launch { NativeToolbarHintBindAction.pulseHint(style, this@NativeToolbarHint, token) }
        }
        publish()
    }

    override fun close() {
        token = null
        clearPulse()
    }

    fun publish() {
        val hint = color.color(0)
        // Example: a strength of 1.5 clamps to 1, so with hintAlpha 0.4 the overlay alpha is 0.4;
        // a strength of 0 hides the overlay.
        val overlay = srgbColorWithAlpha(strength.coerceIn(0f, 1f) * style.hintAlpha, hint)
        overlays.forEach { it.color = overlay }
    }
}
