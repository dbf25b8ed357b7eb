/*
 * Draws a fixed-height bar whose child views are chosen by the selection count, and slides the
 * selection bar aside during a predictive back gesture. bind stores the state and actions, creates
 * or drops children, binds them and applies motion. onMeasure and onLayout give each child the
 * whole bar area. setEnvironment rebinds with the last stored state once actions exist.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.os.Build
import android.view.View
import garravan.ui.text.view.NativeTextSemanticsClip
import android.view.ViewGroup
import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.R
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeToolbarActionTone
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.text.NativeTypographyRole
import garravan.ui.unit.DensityWithConverter
import kotlin.math.roundToInt

/**
 * Hosts the normal top bar and the selection bar, adding or removing each as the bound state requires.
 */
internal class ReverbLibraryToolbarView(
    context: Context,
    private var environment: ReverbEnvironment,
    private val nativeInputRoot: NativeMainScreenView
) : ViewGroup(context) {

    private var normal: ReverbAppTopBarView? = null
    private var selection: LibrarySelectionBar? = null
    /**
     * A placeholder until the first bind; its zero count means no selection bar exists for
     * applyMotion to move.
     */
    private var state = LibraryToolbarState(0, false, true, false, true, false, 0f, 1f)
    /**
     * Null until the first bind, and setEnvironment skips rebinding while it is null.
     */
    private var actions: LibraryToolbarActions? = null

    init {
        // Only this container is hidden from accessibility; its children can still be reported.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Children are not clipped, so the selection bar may translate and scale past these bounds
        // during the back gesture.
        clipChildren = false
        clipToPadding = false
        // setForceDarkAllowed exists only from API 29, so the call sits behind this check in a
        // Q-only helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ReverbLibraryToolbarViewApiModel.disallowForceDark(this)
        }
    }

    /** Text of the normal top bar clips as that bar says; the toolbar claims no other view. */
    fun sourceClip(source: View): NativeTextSemanticsClip? = normal?.sourceClip(source)

    fun bind(state: LibraryToolbarState, actions: LibraryToolbarActions) {
        val predictive = state.predictiveGestureActive
        this.state = state
        this.actions = actions

        val selected = state.selectedCount > 0
        // Progress counts only while a gesture is active and is clamped to 0..1; for example, 1.4
        // becomes 1.
        val progress = if (predictive) state.predictiveProgress.coerceIn(0f, 1f) else 0f
        // With a selection, the normal bar shows only while the gesture has begun, revealing it
        // behind the sliding selection bar (progress 0.3 shows it, 0 hides it). Without a
        // selection, the state flag decides.
        val showNormal = if (selected) predictive && progress > 0f else state.showNormalTopBar

        // Index 0 puts the normal bar first in drawing order, below the selection bar. An existing
        // bar is reused rather than recreated.
        if (showNormal && normal == null) {
            ReverbAppTopBarView(context, environment, nativeInputRoot)
                .also { addView(it, 0) }
                .also { normal = it }
        } else if (!showNormal) {
            normal?.let(::removeView)
            normal = null
        }

        // Added last, the selection bar draws above the normal bar.
        if (selected && selection == null) {
            LibrarySelectionBar(context, environment, nativeInputRoot)
                .also(::addView)
                .also { selection = it }
        } else if (!selected) {
            selection?.let(::removeView)
            selection = null
        }

        // Rebinding happens on every call with the current environment, so theme changes reach a
        // bar that already exists.
        normal?.bind(
            environment,
            state.hasIncidents,
            ReverbAppTopBarActions(actions.brand, actions.incidents, actions.settings, actions.back)
        )

        selection?.let { bar ->
            val palette = environment.theme.palette as NativeColorScheme
            bar.chrome.bind(bar.toolbarStyle.grainSeed, palette.surface, 1f)
            // The Share/Delete group takes its colours as the other merged groups do.
            bar.endGroup.setSurfacePreset(palette.surfacePreset)
            bar.endGroup.setPalette(palette.surfaceContainerHigh, palette.border)
            // A quantity string picks its plural form from the count and formats the same count
            // into the text.
            bar.titleView.text = bar.resources.getQuantityString(
                R.plurals.recordings_selected,
                state.selectedCount,
                state.selectedCount
            )
            environment.bindParagraphStyle(bar.titleView, NativeTypographyRole.TITLE_MEDIUM, palette.onSurface)
            bar.close.bind(environment, true, NativeToolbarActionTone.NEUTRAL, actions.clearSelection)
            // Share is disabled while the selection has a busy mutation.
            bar.share.bind(
                environment,
                !state.selectionHasBusyMutation,
                NativeToolbarActionTone.NEUTRAL,
                actions.shareSelection
            )
            // Delete needs deletions accepted and no busy mutation; the destructive tone sets it
            // apart from Share.
            bar.delete.bind(
                environment,
                state.acceptsDeletions && !state.selectionHasBusyMutation,
                NativeToolbarActionTone.DESTRUCTIVE,
                actions.deleteSelection
            )
            bar.bindStyle((environment.theme.density as DensityWithConverter).density, bar.leftInsetPx, bar.toolbarStyle)
        }
        // Motion is reapplied because the state, and maybe the selection bar, just changed; layout
        // is then requested so new children get sized.
        applyMotion()
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Every child fills the whole bar, so the two bars overlap rather than stack.
        repeat(childCount) { index -> getChildAt(index).layout(0, 0, width, height) }
        // Translation depends on bar.width, which is only settled after layout, so motion is
        // applied again here.
        applyMotion()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height is a fixed 66 density units, rounded to pixels; for example, density 2.75 gives
        // 181.5, which rounds to 182.
        val height = ((environment.theme.density as DensityWithConverter).density * 66f).roundToInt()
        repeat(childCount) { index ->
            getChildAt(index).measure(
                MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height.coerceAtLeast(0), MeasureSpec.EXACTLY)
            )
        }
        // resolveSize lets an EXACTLY or AT_MOST parent constraint override the wanted size.
        setMeasuredDimension(
            View.resolveSize(width, widthMeasureSpec),
            View.resolveSize(height, heightMeasureSpec)
        )
    }

    fun setEnvironment(environment: ReverbEnvironment) {
        this.environment = environment
        // Rebinds with the stored state only after a first bind has supplied actions; before that
        // the environment is just kept.
        actions?.let { bind(state, it) }
        requestLayout()
    }

    private fun applyMotion() {
        selection?.let { bar ->
            val progress = if (state.predictiveGestureActive) {
                state.predictiveProgress.coerceIn(0f, 1f)
            } else 0f
            // The bar slides its own width times progress in the gesture's direction; for example,
            // direction -1, width 400 and progress 0.5 move it by -200 px.
            bar.translationX = state.predictiveDirection * bar.width * progress
            // At full progress the bar fades to alpha 0.82 and shrinks to scale 0.985; with no
            // gesture, progress is 0 and all values rest at 1 and 0.
            bar.alpha = 1f - progress * 0.18f
            val scale = 1f - progress * 0.015f
            bar.scaleX = scale
            bar.scaleY = scale
        }
    }
}
