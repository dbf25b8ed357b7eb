/*
 * Hosts the library player column and pushes each `LibraryPlayerUiState` into it: `bind` diffs the
 * new state against the previous one and then updates the trim heading, the trim buttons, the
 * error label, the waveform timeline with its pointer input and playback clock, the time labels
 * and the fine-seek view. The trim heading, buttons, error label and end marker are created when
 * trim mode starts and removed when it ends. The stored state also drives `onMeasure` and
 * `applyTransforms`, so a collapse progress shrinks and fades the view. `release` tears the parts
 * down once, after which `bind` and the waveform setters do nothing.
 */
package garravan.ui.reverb

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup

import app.garravan.reverb.R

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope

import garravan.ui.common.PlaybackPositionAnchor
import garravan.ui.common.SpringFineSeekBinding
import garravan.ui.common.DropdownGroupKt.formatRangeTimeInput
import garravan.ui.components.NativeCircularProgress
import garravan.ui.components.NativeSpringFineSeekView
import garravan.ui.components.waveform.ProgressiveWaveformData
import garravan.ui.components.waveform.ProgressiveWaveformFrame
import garravan.ui.components.waveform.WaveformMarkerView
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView

/**
 * Has exactly one child, `content`. `onMeasure` reports a shorter height than `content` while
 * `content` is still laid out at full size, so the clipping enabled in `init` hides its lower part
 * as the view collapses.
 */
internal class ReverbLibraryPlayerView(
    context: Context,
    environment: ReverbEnvironment,
    val fineSeekView: NativeSpringFineSeekView,
    nativeInputRoot: View,
    frames: MonotonicFrameClock,
    scope: CoroutineScope,
    durationScale: () -> Float,
) : ViewGroup(context) {
    private val content = PlayerColumn(context, environment, fineSeekView, nativeInputRoot, frames, scope, durationScale)

    /**
     * Holds the last bound state; it is null before the first `bind` and after `release`, and
     * `onMeasure` then treats the collapse progress as 0.
     */
    private var state: LibraryPlayerUiState? = null
    /**
     * Set once by `release`; it makes `release` run only once and turns `bind`, `setWaveform` and
     * `setWaveformFrame` into no-ops.
     */
    private var released = false

    val startLabel: ParagraphView get() = content.times.start
    val endLabel: ParagraphView get() = content.times.end
    val waveformInput: NativeViewPhasePointerNode get() = content.timeline

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = true
        clipToPadding = true
        addView(content)
        // `isForceDarkAllowed` exists only from API 29. Turning it off keeps the platform from
        // automatically recolouring this view in dark theme, so palette colours are drawn as
        // given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    /**
     * Call this on every state change. It must run before measuring when the collapse progress
     * changes, because `onMeasure` reads the stored state.
     */
    fun bind(
        environment: ReverbEnvironment,
        state: LibraryPlayerUiState,
        actions: LibraryPlayerActions,
        binding: SpringFineSeekBinding,
    ) {
        val theme = environment.theme
        val fontResolver = theme.fontResolver
        val appearance = theme.appearance
        val density = theme.density
        val palette = theme.palette
        val recordingRevisionKey = state.recordingRevisionKey
        if (released) return
        val previous = this.state
        val previousRevision = previous?.recordingRevisionKey
        // On the first bind `previousRevision` is null, so any non-null key counts as a change.
        // The old waveform is cleared so a new recording never shows the previous recording's
        // waveform before `setWaveform` supplies new data.
        val revisionChanged = previousRevision != recordingRevisionKey
        this.state = state
        if (revisionChanged) {
            content.timeline.setWaveform(null)
        }
        val error = state.trimError
        val trimEndMillis = state.trimEndMillis
        val startMillis = state.trimStartMillis
        val trimMode = state.trimMode
        // `oldState` is captured before `content.state` is overwritten, so the trim checks below
        // compare against the values from the previous bind.
        val oldState = content.state
        val environmentChanged = content.environment !== environment
        content.environment = environment
        content.state = state

        val heading = content.heading
        // There are three cases. Trim mode creates or updates the heading and buttons. A leftover
        // heading means trim mode just ended, so it is removed. Otherwise any trim buttons are
        // still released.
        when {
            trimMode -> {
                val existing = if (heading == null) {
                    PlayerTrimHeading(content.context, environment).also {
                        // Index 0 puts the heading before all other children of the column.
                        content.addView(it, 0)
                        content.heading = it
                    }
                } else {
                    heading
                }
                if (content.buttons == null) {
                    PlayerTrimButtons(
                        content.context,
                        environment,
                        content.nativeInputRoot,
                        content.frames,
                        content.scope,
                        content.labels,
                        content.durationScale,
                    ).also {
                        content.addView(it)
                        content.buttons = it
                    }
                }
                // The heading is restyled only when something it shows may differ: a new
                // environment instance, the first bind, entering trim mode, or moved trim bounds.
                if (environmentChanged || oldState == null || !oldState.trimMode || oldState.trimStartMillis != startMillis || oldState.trimEndMillis != trimEndMillis) {
                    // This compares against the heading's old environment, so it has to run before
                    // the assignment on the next line.
                    val densityChanged = existing.environment.theme.density.density != density.density
                    existing.environment = environment
                    if (densityChanged) existing.requestLayout()

                    // Recolour the heading glyph, rebuilding its drawable when the density changed.
                    val icon = existing.icon
                    val primary = palette.primary
                    val colorMotion = icon.colorMotion
                    if (density.density != icon.environment.theme.density.density) {
                        icon.drawable = ReverbIconDrawable(icon.glyph, density.density, primary)
                    }
                    icon.environment = environment
                    colorMotion.retarget(primary)
                    icon.drawable.setTint(colorMotion.color(0))
                    icon.drawable.setLayoutDirection(icon.layoutDirection)
                    icon.drawable.setBounds(0, 0, icon.width, icon.height)
                    icon.invalidate()

                    environment.bindParagraphStyle(existing.title, NativeTypographyRole.LABEL_LARGE, palette.onSurface)
                    // The span is converted to seconds; for example, a start of 1500 and an end of
                    // 4000 pass 2.5. An end before the start is clamped to 0.
                    existing.duration.text = formatRangeTimeInput((trimEndMillis - startMillis).coerceAtLeast(0) / 1_000.0)
                    existing.duration.setTypography(
                        appearance.readoutTypography.playerTimestamp,
                        density,
                        fontResolver,
                    )
                    existing.duration.animateTextColor(
                        palette.onSurfaceVariant
                    )
                }

                // Not null here, because the block above creates the buttons when they are absent.
                val buttons = content.buttons!!
                val group = buttons.group
                val cancel = buttons.cancel
                val recipes = buttons.recipes
                val save = buttons.save
                val trimSaving = state.trimSaving
                // Closed buttons receive neither new actions nor new styling.
                if (!buttons.closed) {
                    buttons.cancelAction = actions.cancelTrim
                    buttons.saveAction = actions.saveTrim
                    val locales = buttons.resources.configuration.locales
                    // For example, a start of 2000 and an end of 2000 give an empty range, so save
                    // stays disabled. It is also disabled while a save is running.
                    val saveEnabled = !trimSaving && trimEndMillis > startMillis
                    val buttonsEnvironmentChanged = buttons.environment !== environment
                    val revision = buttons.revision
                    val firstBind = revision == null
                    // The buttons are rebuilt only when one of five inputs differs from what they
                    // last showed: the environment instance, the recording revision, the saving
                    // flag, save enablement or the locales.
                    if (buttonsEnvironmentChanged || revision != recordingRevisionKey || buttons.saving != trimSaving ||
                        buttons.saveEnabled != saveEnabled || buttons.locales != locales
                    ) {
                        buttons.revision = recordingRevisionKey
                        // This has to be read before `buttons.saving` is overwritten; it is true
                        // only on the bind where saving goes from true to false.
                        val savingFinished = buttons.saving && !trimSaving
                        buttons.saving = trimSaving
                        buttons.saveEnabled = saveEnabled
                        buttons.locales = locales
                        val buttonPalette = palette.buttonPalette
                        if (buttonsEnvironmentChanged) {
                            buttons.environment = environment
                            cancel.bindTypography(density, fontResolver)
                            save.bindTypography(density, fontResolver)
                            group.bindPalette(palette)
                            group.asActionFooter(density.density)
                        }
                        val glyphDensity = density.density
                        // If the density is unchanged, only the save icon is recreated, and only
                        // when saving just ended and its spinner is going away. If the density
                        // changed, the close icon is rebuilt, and the save icon too unless a save
                        // is running, in which case the spinner occupies that slot.
                        if (buttons.glyphDensity == glyphDensity) {
                            if (savingFinished) {
                                val saveColor = recipes.save.button.contentColor(buttonPalette, buttons.saveEnabled)
                                save.setLeadingIcon(ReverbIconDrawable(ReverbIcon.Save, glyphDensity, saveColor))
                            }
                        } else {
                            val cancelColor = recipes.cancel.contentColor(buttonPalette, !buttons.saving)
                            cancel.setLeadingIcon(ReverbIconDrawable(ReverbIcon.Close, glyphDensity, cancelColor))
                            buttons.glyphDensity = glyphDensity
                            if (!buttons.saving) {
                                val saveColor = recipes.save.button.contentColor(buttonPalette, buttons.saveEnabled)
                                save.setLeadingIcon(ReverbIconDrawable(ReverbIcon.Save, glyphDensity, saveColor))
                            }
                        }
                        // The spinner is created once when saving starts and replaces the save
                        // icon; later binds only recolour it. It is detached when saving stops.
                        if (buttons.saving) {
                            val progressColor = recipes.save.progress.resolve(buttonPalette, null)
                            var spinner = buttons.spinner
                            if (spinner == null) {
                                save.setLeadingIcon(null)
                                spinner = NativeCircularProgress(
                                    buttons.context,
                                    progressColor,
                                    buttons.frames,
                                    buttons.scope,
                                    buttons.durationScale,
                                    2f,
                                )
                                save.setLeadingView(spinner, false)
                                buttons.spinner = spinner
                            }
                            spinner.bindSurfacePreset(palette.surfacePreset)
                            buttons.spinner?.setColor(progressColor)
                        } else if (buttons.spinner != null) {
                            save.setLeadingView(null, false)
                            buttons.spinner = null
                        }
                        val cancelLabel = buttons.context.getString(R.string.cancel)
                        cancel.bind(cancelLabel, !buttons.saving, buttonPalette)
                        val saveLabel = buttons.context
                            .getString(if (buttons.saving) R.string.trim_saving else R.string.trim_save_copy)
                        save.bind(saveLabel, buttons.saveEnabled, buttonPalette, loading = buttons.saving)
                        // Button layout is requested only on the first bind or on an environment
                        // change; label and state updates rely on the button views themselves.
                        if (firstBind || buttonsEnvironmentChanged) {
                            buttons.requestLayout()
                        }
                    }
                }
            }

            // Trim mode has ended while a heading is still attached.
            heading != null -> {
                content.removeView(heading)
                content.heading = null
                content.releaseTrimButtons()
            }

            else -> {
                // No heading exists, but the buttons are still released so none stay attached
                // outside trim mode.
                content.heading = null
                content.releaseTrimButtons()
            }
        }

        // The error label appears only in trim mode. Inserting it at `childCount - 1` places it
        // just before the column's last child.
        if (trimMode && error != null) {
            val errorLabel = content.error
                ?: environment.paragraph(
                    context = content.context,
                    text = error,
                    style = NativeTypographyRole.BODY_SMALL,
                    color = palette.error,
                ).also {
                    content.addView(it, content.childCount - 1)
                    content.error = it
                }
            // An existing label may still hold an earlier message, so the text is reassigned on
            // every bind.
            errorLabel.text = error
            environment.bindParagraphStyle(
                errorLabel,
                NativeTypographyRole.BODY_SMALL,
                palette.error,
            )
        } else {
            content.error?.let(content::removeView)
            content.error = null
        }

        val playbackAnchor = state.playbackAnchor
        val seekReady = state.seekReady
        val fineSeekTarget = state.fineSeekTarget
        val input = content.timeline.input
        // The key covers what a drag depends on: the recording revision, the duration, prepared
        // status and trim mode. When any of these changes, an in-flight gesture is cancelled.
        val inputKey = InlineWaveformPointerKey(
            recordingRevisionKey = recordingRevisionKey,
            durationMillis = state.durationMillis,
            prepared = state.prepared,
            trimMode = trimMode,
        )
        val inputBinding = InlineWaveformPointerBinding(
            inputKey,
            state.trimSaving,
            actions.waveformBegin,
            actions.waveformMove,
            actions.waveformFinish,
            state.seekReady,
        )
        // On the first bind `scope` is null, so the cast yields null, the keys differ and the
        // input is reset.
        if (input.binding?.key != inputKey) {
            input.cancel()
            input.handlerBinding = null
        }
        // The binding is replaced on every bind, even when the key matches, so gestures use the
        // latest callbacks and the latest saving and `seekReady` flags.
        input.binding = inputBinding
        val timelineState = content.timeline.state
        // This is computed before the timeline's environment and state are overwritten, because it
        // compares old values with new ones.
        val timelineChanged = (content.timeline.environment.theme.density.density != density.density) ||
            timelineState == null ||
            timelineState.trimMode != trimMode
        content.timeline.environment = environment
        content.timeline.state = state
        content.timeline.playbackClock.bind(
            revision = recordingRevisionKey,
            trimMode = trimMode,
            anchor = if (state.prepared) playbackAnchor else null,
        )
        val clock = content.timeline.playbackClock
        val displayActive = state.playbackDisplayActive
        val currentRealtime = SystemClock.elapsedRealtime()
        // While the display is active the connection is cleared. When it turns inactive after
        // being bound, or after a release, the connection is set from the clock's anchor at the
        // current elapsed realtime; an inactive clock that was already unbound keeps its
        // connection.
        if (displayActive) {
            clock.connection = null
        } else if (clock.bound || clock.released) {
            clock.connection = (clock.context as PlaybackPositionAnchor?)?.positionAt(currentRealtime)
        }
        clock.bound = displayActive
        clock.released = false
        // The playhead is enabled only when seeking is ready and the duration is positive.
        content.timeline.playhead.bind(palette.waveformStyle, density.density, seekReady && state.durationMillis > 0)
        content.timeline.first.visibility = if (trimMode) VISIBLE else GONE
        content.timeline.waveform.setStyle(palette.waveformStyle)
        // The end marker exists only in trim mode; it is created on entry and removed on exit.
        if (trimMode && content.timeline.second == null) {
            content.timeline.second = WaveformMarkerView(content.timeline.context, density.density)
                .also(content.timeline::addView)
        } else if (!trimMode) {
            content.timeline.second?.let(content.timeline::removeView)
            content.timeline.second = null
        }
        // Outside trim mode the start marker acts as the playhead and stays active.
        val trimStartTargeted = fineSeekTarget == InlineFineSeekTarget.TRIM_START
        // For example, in trim mode with the end boundary targeted, both flags are false and the
        // alpha follows `trimVisualAlpha`; outside trim mode the marker is bound inactive and
        // unselected-flag true at a fixed alpha of 0.74.
        content.timeline.first.bind(
            palette.waveformStyle,
            density.density,
            trimMode && trimStartTargeted,
            if (trimMode) trimStartTargeted else true,
            if (trimMode) state.trimVisualAlpha else 0.74f,
        )
        content.timeline.second?.bind(
            palette.waveformStyle,
            density.density,
            fineSeekTarget == InlineFineSeekTarget.TRIM_END,
            fineSeekTarget == InlineFineSeekTarget.TRIM_END,
            state.trimVisualAlpha,
        )
        content.timeline.applyFrame()
        if (timelineChanged) content.timeline.requestLayout()
        // Markers are placed only after the timeline has been laid out and while no new layout is
        // pending, so their positions use current sizes.
        if (content.timeline.isLaidOut && !content.timeline.isLayoutRequested) {
            content.timeline.placeMarkers()
        }
        content.timeline.invalidate()

        content.times.bind(environment, state, actions)
        content.fineSeek.alpha = if (trimMode) state.trimVisualAlpha else 1f
        content.heading?.let {
            it.alpha = state.trimVisualAlpha
            // The shift equals the direction times 8% of the width times the progress; for
            // example, with direction -1, a width of 400 and progress 0.5, it is -16 px.
            it.translationX = state.backDirection * it.width * 0.08f * state.trimBackProgress
        }
        // The column's layout is requested on the first bind, on a trim-mode toggle or on a new
        // environment.
        if (oldState == null || oldState.trimMode != trimMode || environmentChanged) {
            content.requestLayout()
        }
        fineSeekView.setAppearance(appearance.springFineSeek, palette)
        fineSeekView.bind(binding)
        applyTransforms()
        // Height depends on the collapse progress in `onMeasure`, so a change in it needs a new
        // measure pass.
        if (state.collapseProgress != previous?.collapseProgress) {
            requestLayout()
        }
    }

    fun setWaveform(data: ProgressiveWaveformData?) {
        if (!released) content.timeline.setWaveform(data)
    }

    fun setWaveformFrame(frame: ProgressiveWaveformFrame) {
        if (!released) content.timeline.setWaveformFrame(frame)
    }

    /**
     * Each part is released even if an earlier part throws. The first error is rethrown at the
     * end, and later distinct errors are attached to it as suppressed.
     */
    fun release() {
        if (released) return
        released = true
        state = null
        var releaseError: Throwable? = null
        try {
            content.state = null
            var contentError: Throwable? = null
            try {
                content.timeline.release()
            } catch (error: Throwable) {
                contentError = error
            }
            try {
                val startBoundary = content.times.startBoundary
                startBoundary.state = null
                startBoundary.actions = null
                startBoundary.label.isFocusable = false
                val endBoundary = content.times.endBoundary
                endBoundary.state = null
                endBoundary.actions = null
                endBoundary.label.isFocusable = false
            } catch (error: Throwable) {
                if (contentError == null) {
                    contentError = error
                } else if (error !== contentError) {
                    contentError.addSuppressed(error)
                }
            }
            try {
                content.releaseTrimButtons()
            } catch (error: Throwable) {
                if (contentError == null) {
                    contentError = error
                } else if (error !== contentError) {
                    contentError.addSuppressed(error)
                }
            }
            // The rethrow lands in the outer catch, so `fineSeekView` is still released before the
            // combined error propagates.
            contentError?.let { throw it }
        } catch (error: Throwable) {
            releaseError = error
        }
        try {
            fineSeekView.release()
        } catch (error: Throwable) {
            if (releaseError == null) {
                releaseError = error
            } else if (error !== releaseError) {
                releaseError.addSuppressed(error)
            }
        }
        releaseError?.let { throw it }
    }

    /**
     * For example, a content height of 200 with a collapse of 0.25 gives 150, and a collapse of 1
     * gives 0. The clamp keeps a collapse above 1 from giving a negative height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        content.measure(widthMeasureSpec, heightMeasureSpec)
        val collapse = state?.collapseProgress ?: 0f
        val visibleHeight = (content.measuredHeight * (1f - collapse)).roundToInt().coerceAtLeast(0)
        setMeasuredDimension(content.measuredWidth, visibleHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // `content` is laid out at its full measured height rather than this view's shorter
        // height, so the overflow is clipped.
        content.layout(0, 0, content.measuredWidth, content.measuredHeight)
        applyTransforms()
    }

    /**
     * With the pivot at the top centre, the small vertical scale shrinks toward the top edge. For
     * example, a collapse of 0.5 gives an alpha of 0.5 and a `scaleY` of 0.98. This does nothing
     * before the first bind or after `release`.
     */
    fun applyTransforms() {
        val value = state ?: return
        content.pivotX = content.width * 0.5f
        content.pivotY = 0f
        content.alpha = 1f - value.collapseProgress
        content.scaleY = 1f - 0.04f * value.collapseProgress
        content.translationX = value.backDirection * content.width * 0.08f * value.trimBackProgress
    }
}
