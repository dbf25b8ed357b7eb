/*
 * A ViewGroup that hosts a single player column and shrinks, fades and shifts it according to the
 * last bound state. `bind` stores the state and clears the waveform when the recording revision
 * changes. It then binds the column and the fine-seek view, and reapplies the transforms.
 * `onMeasure` reports a height scaled by the collapse progress, while `onLayout` always lays the
 * column out at its full measured size. The time labels and timeline are exposed through the
 * column.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup

import garravan.ui.input.phase.NativeViewPhasePointerNode

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope

import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.components.waveform.ProgressiveWaveformFrame
import garravan.ui.components.waveform.ProgressiveWaveformData

class ReverbLibraryPlayerView(
    context: Context,
    environment: ReverbViewEnvironment,
    val fineSeekView: ReverbSpringFineSeekView,
    soundLayer: View,
    frames: MonotonicFrameClock,
    scope: CoroutineScope,
    durationScale: () -> Float,
) : ViewGroup(context) {

    /**
     * The only child. The label, waveform and input accessors all reach into it.
     */
    internal val content = PlayerColumn(
        context = context,
        environment = environment,
        fineSeek = fineSeekView,
        nativeInputRoot = soundLayer,
        frames = frames,
        scope = scope,
        durationScale = durationScale,
    )
    /**
     * Stays null until the first `bind`. Until then, measuring treats collapse as 0 and
     * `applyTransforms` does nothing.
     */
    private var state: LibraryPlayerUiState? = null

    init {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // The column keeps its full height while this view's height shrinks, so clipping hides the
        // overflow.
        clipChildren = true
        clipToPadding = true
        addView(content)
        // The property exists only from API 29. Turning it off keeps system force-dark from
        // recoloring the player.
        if (Build.VERSION.SDK_INT >= 29) forceDarkAllowed = false
    }

    val startLabel: ParagraphView get() = content.times.start

    val endLabel: ParagraphView get() = content.times.end

    val waveformInput: NativeViewPhasePointerNode get() = content.timeline

    fun setWaveform(data: ProgressiveWaveformData?) {
        content.timeline.waveform.setWaveform(data)
    }

    fun setWaveformFrame(frame: ProgressiveWaveformFrame) {
        content.timeline.frame = frame
        content.timeline.applyFrame()
    }

    fun bind(
        environment: ReverbViewEnvironment,
        state: LibraryPlayerUiState,
        actions: LibraryPlayerActions,
        fineSeek: SpringFineSeekBinding,
    ) {
        val palette = environment.palette
        val previousState = this.state
        val previousRecording = previousState?.recordingRevisionKey
        this.state = state
        // On the first bind the previous key is null, so a non-null key also clears the old
        // waveform.
        if (previousRecording != state.recordingRevisionKey) {
            content.timeline.waveform.setWaveform(null)
        }
        content.bind(environment, state, actions)
        fineSeekView.setPalette(palette)
        fineSeekView.bind(fineSeek)
        applyTransforms()
        val previousCollapse = previousState?.collapseProgress
        // Height depends on collapse progress, so layout is requested only on the first bind or
        // when that progress changes.
        if (previousCollapse == null || previousCollapse != state.collapseProgress) requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        content.measure(widthMeasureSpec, heightMeasureSpec)
        // The visible height shrinks as the player collapses.
        val visibleHeight = (content.measuredHeight.toFloat() * (1f - (state?.collapseProgress ?: 0f)))
            .roundToInt()
            .coerceAtLeast(0)
        setMeasuredDimension(content.measuredWidth, visibleHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        content.layout(0, 0, content.measuredWidth, content.measuredHeight)
        // `pivotX` uses the width, which is only final after layout.
        applyTransforms()
    }

    private fun applyTransforms() {
        val state = state ?: return
        content.pivotX = content.width * 0.5f
        content.pivotY = 0f
        // With pivot at the top, collapse 1 gives alpha 0 and scaleY 0.96.
        content.alpha = 1f - state.collapseProgress
        content.scaleY = 1f - state.collapseProgress * 0.04f
        // For example, width 1000 and `backDirection` 1 give a shift of 80. A trim progress of 0.5
        // then moves the column 40px.
        val contentShift = state.backDirection * content.width * 0.08f
        val contentX = state.trimBackProgress * contentShift
        content.translationX = contentX
    }

}
