/*
 * A TextView whose typography follows density, font scale and horizontal text scale, and whose
 * color follows a palette role. refreshMetrics caches those three values and reapplies
 * componentTypography only when they change or the call is forced. applyColor turns the role color
 * into a state list and drives a ViewColorTransition toward the color for the current drawable
 * state. drawableStateChanged retargets the transition when the state changes. Any explicit
 * setTextColor closes the transition and drops the state list, so the caller's color stays in
 * place.
 */
package garravan.ui.components

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.widget.TextView

import app.garravan.reverb.BootResumeActivity
import app.garravan.reverb.R

import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.controls.ControlPalette
import garravan.ui.controls.ControlStyle

internal class NativeText(
    activity: BootResumeActivity,
    private val componentPalette: ControlPalette,
    private val componentStyle: NativeTextStyle,
) : TextView(activity) {
    private val componentMetrics = ComponentMetrics()
    private var componentRole = NativeTextRole.CONTENT
    private var inkTargets: ColorStateList? = null
    private var inkMotion: ViewColorTransition? = null

    init {
        // NaN never equals any value, so the first refreshMetrics always sees a change and applies
        // typography.
        componentMetrics.density = Float.NaN
        componentMetrics.fontScale = Float.NaN
        componentMetrics.textScale = Float.NaN
        refreshMetrics(force = false)
        applyColor()
    }

    override fun onTextChanged(
        text: CharSequence?,
        start: Int,
        lengthBefore: Int,
        lengthAfter: Int,
    ) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Relayout only when a line-height state is tagged, since line height then depends on the
        // text.
        if (
            getTag(R.id.native_component_line_height_state)
                is ComponentLineHeightState
        ) {
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Refreshed before super.onMeasure so the measurement uses current typography and line
        // height.
        refreshMetrics(force = false)
        refreshComponentLineHeight(this)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun refreshMetrics(force: Boolean = false) {
        val context = context
        val textScale = textScaleX
        val density = context.resources.displayMetrics.density
        val fontScale = context.resources.configuration.fontScale
        if (
            componentMetrics.density == density &&
            componentMetrics.fontScale == fontScale &&
            componentMetrics.textScale == textScale
        ) {
            // A forced call skips the cache check and still reapplies typography with unchanged
            // metrics.
            if (!force) return
        } else {
            componentMetrics.density = density
            componentMetrics.fontScale = fontScale
            componentMetrics.textScale = textScale
        }
        NativeControlsKt.componentTypography(this, componentStyle)
    }

    fun setRole(role: NativeTextRole) {
        // Setting the same role does nothing, which avoids restarting the color transition.
        if (componentRole == role) return
        componentRole = role
        applyColor()
    }

    internal fun applyColor() {
        val color = when (componentRole) {
            NativeTextRole.CONTENT -> componentPalette.content
            NativeTextRole.MUTED -> componentPalette.muted
            NativeTextRole.ACCENT -> componentPalette.accent
            NativeTextRole.ON_ACCENT -> componentPalette.onAccent
        }
        // Enabled, pressed and disabled get the same color, so the state list holds one color.
        val states = ControlStyle(
            context = context,
            palette = componentPalette,
        ).foregroundStates(
            enabled = color,
            pressed = color,
            disabled = color,
        )
        inkTargets = states
        val targetColor = states.getColorForState(drawableState, states.defaultColor)
        var motion = inkMotion
        if (motion == null) {
            // While detached, the color is set at once, so the transition starts from the target
            // rather than animating from the old color.
            if (!isAttachedToWindow) {
                super.setTextColor(targetColor)
            }
            motion = ViewColorTransition(
                this,
                intArrayOf(currentTextColor),
                { super.setTextColor(checkNotNull(inkMotion).color(0)) },
                null,
            )
            inkMotion = motion
        }
        motion.retarget(targetColor)
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val states = inkTargets
        if (states != null) {
            inkMotion?.retarget(
                states.getColorForState(drawableState, states.defaultColor),
            )
        }
    }

    override fun setTextColor(color: Int) {
        // The transition is closed before being dropped, so it stops updating the color once the
        // caller sets one.
        inkMotion?.close()
        inkMotion = null
        inkTargets = null
        super.setTextColor(color)
    }

    override fun setTextColor(colors: ColorStateList?) {
        inkMotion?.close()
        inkMotion = null
        inkTargets = null
        super.setTextColor(colors)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forced so typography is reapplied even if density, font scale and text scale all match
        // the cached values.
        refreshMetrics(force = true)
    }
}
