/*
 * Lays out a range-editing timeline: a waveform and playhead inside one container, and an overlay
 * Chrome holding two endpoint markers, two time bubbles and two timestamp labels. Data enters
 * through bind, which stores the editor snapshot and presentation, rebinds the playback clock,
 * waveform data and frame, and rebinds markers and bubbles only when start, end, duration, active
 * target or styles differ from the rendered* fields. Every marker and bubble x position comes from
 * markerCenterPixels, which maps seconds over duration onto the timeline width, so Chrome's layout
 * and bind's in-place offsets always agree. dispatchDraw moves the playhead on each frame and
 * keeps scheduling frames while playback advances.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup

import app.garravan.reverb.SilenceSampleOwner
import app.garravan.reverb.WaveformPositionedListener

import kotlin.math.roundToInt

import garravan.ui.common.PlaybackPositionAnchor
import garravan.ui.common.DropdownGroupKt.formatRangeTimeInput
import garravan.ui.components.NativeSettingsVisualEnvironment
import garravan.ui.components.waveform.ProgressiveWaveformData
import garravan.ui.components.waveform.ProgressiveWaveformView
import garravan.ui.components.waveform.WaveformMarkerView
import garravan.ui.components.waveform.WaveformPlayheadView
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.ParagraphApi

class ReverbRangeTimelineView(
  context: Context,
  internal var environment: ReverbEnvironment,
  internal val onWaveformPositioned: WaveformPositionedListener,
) : ViewGroup(context) {
  private val timelineStyle = environment.theme.appearance.groupSurfaces.rangeTimeline
  private val bubbleStyle = environment.theme.appearance.groupSurfaces.rangeTimeBubble
  /**
   * Parent of both waveform and playhead (added in init), so they are measured and placed together
   * as one block.
   */
  val waveformInput: ViewGroup = WaveformContainer(context, this)
  val waveform = ProgressiveWaveformView(context)
  internal val playhead = WaveformPlayheadView(context, density)
  private val playbackClock = SilenceSampleOwner()
  internal val chrome = Chrome(context)
  private val start = AboutBrandHeader(context, this)
  private val end = AboutBrandHeader(context, this)
  internal val startBubble = LibraryEmptySymbol(context, timelineView = this)
  internal val endBubble = LibraryEmptySymbol(context, timelineView = this)
  /**
   * The first label stays at the zero timestamp; the last starts empty and is filled with the
   * duration on the first bind.
   */
  private val first = environment.paragraph(
    context,
    formatRangeTimeInput(0.0),
    NativeTypographyRole.LABEL_SMALL,
  )
  private val last = environment.paragraph(
    context,
    "",
    NativeTypographyRole.LABEL_SMALL,
  )

  internal var editor: ReverbRangeEditorSnapshot? = null
  private var presentation: NativeRangeExportPresentation? = null
  private var data: ProgressiveWaveformData? = null
  /**
   * NaN never equals any value, so the first bind always sees every field as changed and does a
   * full rebind.
   */
  private var renderedStart = Float.NaN
  private var renderedEnd = Float.NaN
  private var renderedDuration = Float.NaN
  private var renderedTarget: RangeEditTarget? = null
  private var playheadVisible = false
  /**
   * Starts true so the first bind also rebinds marker appearances.
   */
  private var stylesDirty = true
  val density: Float get() = environment.theme.density.density
  /**
   * The cast throws if the mark is not a NativeRangeEndpointView.
   */
  val endpointStart: NativeRangeEndpointView get() = start.mark as NativeRangeEndpointView
  val endpointEnd: NativeRangeEndpointView get() = end.mark as NativeRangeEndpointView
  /**
   * Replays the last bind with stylesDirty set so marker appearances pick up the new theme; before
   * any bind only the text and waveform styles change.
   */
  fun setEnvironment(value: ReverbEnvironment) {
    environment = value
    stylesDirty = true
    bindTextEnvironment()
    val currentEditor = editor
    val currentPresentation = presentation
    if (currentEditor != null && currentPresentation != null) bind(currentEditor, currentPresentation)
    requestLayout()
  }
  init {
    setClipChildren(false)
    setClipToPadding(false)
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ParagraphApi.configure(this)
    waveformInput.addView(waveform)
    waveformInput.addView(playhead)
    addView(waveformInput)
    addView(chrome)
    // Add order fixes child indexes start=0, end=1, startBubble=2, endBubble=3, first=4, last=5,
    // which Chrome.getChildDrawingOrder depends on.
    chrome.addView(start)
    chrome.addView(end)
    chrome.addView(startBubble)
    chrome.addView(endBubble)
    chrome.addView(first)
    chrome.addView(last)
    bindTextEnvironment()
  }
  internal fun bind(editor: ReverbRangeEditorSnapshot, presentation: NativeRangeExportPresentation) {
    val durationSeconds = editor.durationSeconds
    val markerStart = editor.startSeconds
    val markerEnd = editor.endSeconds
    val active = editor.lastTarget
    this.editor = editor
    this.presentation = presentation
    // Playback is only anchored when both the presentation and the snapshot are ready; otherwise
    // null goes to the clock.
    val playbackAnchor = if (presentation.interactionReady && editor.snapshotReady) {
      editor.playbackAnchor
    } else {
      null
    }
    playbackClock.bind("range-preview", true, playbackAnchor)
    val pos=playhead
    // The playhead is shown only if the clock ended up with a context after this bind.
    playheadVisible = playbackClock.context != null
    val waveformStyle = environment.theme.palette.waveformStyle
    val density = density
    pos.bind(waveformStyle, density, playheadVisible)
    updatePlayheadPosition()
    val waveform = waveform
    // Identity check, so passing the same data instance again does not reset the waveform.
    if (data !== presentation.waveformData) {
      data = presentation.waveformData
      waveform.setWaveform(presentation.waveformData)
    }
    waveform.setFrame(presentation.waveformFrame)
    chrome.setAlpha(presentation.chromeAlpha)
    if (stylesDirty || renderedStart != markerStart || renderedEnd != markerEnd ||
      renderedDuration != durationSeconds || renderedTarget != active
    ) {
      // Style or target changes need marker appearances rebuilt; a pure position change only moves
      // and relabels the bubbles.
      val rebindMarkers = stylesDirty || renderedTarget != active
      // Any target other than START, including null, makes the end endpoint active.
      val startActive = active == RangeEditTarget.START
      if (rebindMarkers) {
        // The active marker also shows its cursor; markers are fully opaque.
        (start.appearance as WaveformMarkerView).bind(
          environment.theme.palette.waveformStyle,
          density,
          startActive,
          startActive,
          1f,
        )
        (end.appearance as WaveformMarkerView).bind(
          environment.theme.palette.waveformStyle,
          density,
          !startActive,
          !startActive,
          1f,
        )
        // The drawing order depends on startActive, so Chrome must redraw when it flips.
        if (chrome.startActive != startActive) { chrome.startActive = startActive; chrome.invalidate() }
      }
      startBubble.bind(markerStart, startActive, moved = renderedStart != markerStart, styleDirty = rebindMarkers)
      endBubble.bind(markerEnd, !startActive, moved = renderedEnd != markerEnd, styleDirty = rebindMarkers)
      if (renderedDuration != durationSeconds) last.setText(formatRangeTimeInput(durationSeconds.toDouble()))
      renderedStart = markerStart
      renderedEnd = markerEnd
      renderedDuration = durationSeconds
      renderedTarget = active
      stylesDirty = false
      // Once Chrome is laid out, children are shifted in place instead of requesting layout; for
      // example, a start marker at left 100 whose new left is 130 is offset by +30. Before the
      // first layout, Chrome.onLayout places them.
      if (chrome.isLaidOut) {
        start.offsetLeftAndRight(chrome.markerLeft(RangeEditTarget.START) - start.left)
        end.offsetLeftAndRight(chrome.markerLeft(RangeEditTarget.END) - end.left)
        startBubble.offsetLeftAndRight(chrome.bubbleLeft(RangeEditTarget.START) - startBubble.left)
        endBubble.offsetLeftAndRight(chrome.bubbleLeft(RangeEditTarget.END) - endBubble.left)
      }
    }
    updateMorph()
  }
  private fun bindTextEnvironment() {
    waveform.setStyle(environment.theme.palette.waveformStyle)
    val color = environment.theme.palette.onSurfaceVariant
    val typography = environment.theme.appearance.readoutTypography.timelineTimestamp
    first.setTypography(typography, environment.theme.density, environment.theme.fontResolver)
    first.animateTextColor(color)
    last.setTypography(typography, environment.theme.density, environment.theme.fontResolver)
    last.animateTextColor(color)
  }
  // Scales and moves the waveform from the source geometry toward its target bounds as the morph progresses.
  private fun updateMorph() {
    val currentPresentation = presentation ?: return
    val origin = currentPresentation.sourceGeometry
    val waveformTarget = currentPresentation.waveformTargetBoundsInRoot
    if (!currentPresentation.transitionStarted ||
      origin == null ||
      waveformTarget == null
    ) {
      // Hidden until a transition has started and both source geometry and target bounds exist.
      waveform.alpha = 0f
      return
    }
    val progress = currentPresentation.waveformFrame.morphProgress
    // Example: a 48 px source body over a 240 px target width gives 0.2, so scaleX goes from 0.2
    // at progress 0 through 0.6 at 0.5 to 1 at 1; width and height are floored at 1 to avoid
    // dividing by zero.
    val baseScale = origin.bodyDiameterPx /
      waveformTarget.width.coerceAtLeast(1f)
    val scaleX = baseScale.coerceAtLeast(0f)
    val scaleY = (origin.bodyDiameterPx /
      waveformTarget.height.coerceAtLeast(1f)).coerceAtLeast(0f)
    waveform.alpha = 1f
    waveform.pivotX = waveform.width * 0.5f
    waveform.pivotY = waveform.height * 0.5f
    waveform.scaleX = (1f - scaleX) * progress + scaleX
    waveform.scaleY = (1f - scaleY) * progress + scaleY
    // Progress is clamped for translation but not for scale, so the offset reaches zero at
    // progress 1 and stays there.
    waveform.translationX = (
      origin.centerXInRootPx - waveformTarget.center.x
      ) * (1f - progress.coerceIn(0f, 1f))
    waveform.translationY = (
      origin.centerYInRootPx - waveformTarget.center.y
      ) * (1f - progress.coerceIn(0f, 1f))
  }
  override fun dispatchDraw(canvas: Canvas) {
    // Updated before children draw so the playhead shows the current playback time in this frame.
    updatePlayheadPosition()
    super.dispatchDraw(canvas)
    // The frame loop continues only while attached, shown and the anchor is advancing; pausing or
    // hiding stops it, and the invalidate calls on attach and visibility restart it.
    if (playheadVisible && isAttachedToWindow && isShown && windowVisibility == VISIBLE) {
      val anchor = playbackClock.context as? PlaybackPositionAnchor
      if (anchor != null && anchor.isAdvancingAt(SystemClock.elapsedRealtime())) postInvalidateOnAnimation()
    }
  }
  internal fun timelineWidthPixels(): Float =
    (width.toFloat() - 24f * density).coerceAtLeast(1f)

  internal fun markerCenterPixels(target: RangeEditTarget): Float {
    // Throws if no snapshot is bound; bind sets editor first and Chrome.onLayout returns early
    // without one.
    val snapshot = requireNotNull(editor)
    val markerRadius = (24f * density) * 0.5f
    val width = timelineWidthPixels()
    val seconds =
      if (target == RangeEditTarget.START) snapshot.startSeconds else snapshot.endSeconds
    // Example at density 2 and width 1000: timeline 952 px, radius 24, start 3 s of 12 s gives 24
    // + 0.25 × 952 = 262.
    val fraction = if (snapshot.durationSeconds > 0f) {
      (seconds / snapshot.durationSeconds).coerceIn(0f, 1f)
    } else {
      0f
    }
    return markerRadius + fraction * width
  }

  /** Seconds under x in the waveform's own coordinates; the inverse of markerCenterPixels. */
  internal fun secondsForWaveformX(x: Float): Float =
    (x / timelineWidthPixels()).coerceIn(0f, 1f) * requireNotNull(editor).durationSeconds

  private fun updatePlayheadPosition() {
    val snapshot = editor ?: return
    val anchor = playbackClock.context as? PlaybackPositionAnchor ?: return
    val durationMilliseconds = snapshot.durationSeconds * 1000.0
    // Example: position 6000 ms of a 12 s clip gives 0.5; a zero or negative duration pins the
    // playhead at 0.
    val fraction = if (durationMilliseconds > 0.0) {
      (
        anchor.positionAt(SystemClock.elapsedRealtime()) /
          durationMilliseconds
        ).toFloat().coerceIn(0f, 1f)
    } else {
      0f
    }
    playhead.setPosition(fraction)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    invalidate()
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    if (visibility == VISIBLE) invalidate()
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    if (visibility == VISIBLE) invalidate()
  }
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val width = MeasureSpec.getSize(widthMeasureSpec)
    val height = MeasureSpec.getSize(heightMeasureSpec)
    // The waveform is inset 12 dp on each side and capped at 146 dp tall, matching the marker
    // height so markers span it.
    val waveformWidth = (width - dp(12f) * 2).coerceAtLeast(0)
    waveformInput.measure(exact(waveformWidth), exact(minOf(height, dp(146f))))
    chrome.measure(exact(width), exact(height))
    setMeasuredDimension(width, height)
  }
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val waveformLeft = dp(12f)
    // Same 42 dp top that Chrome uses for markers, so markers line up with the waveform.
    val waveformTop = dp(42f)
    waveformInput.layout(
      waveformLeft,
      waveformTop,
      waveformLeft + waveformInput.measuredWidth,
      waveformTop + waveformInput.measuredHeight,
    )
    chrome.layout(0, 0, width, height)
    // Run after layout because the pivot uses the waveform's laid-out width and height.
    updateMorph()
  }
  private fun dp(value: Float): Int = (value * density).roundToInt()
  internal inner class Chrome(context: Context) : ViewGroup(context) {
    var startActive = true
    init {
      clipChildren = false
      clipToPadding = false
      importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
      isChildrenDrawingOrderEnabled = true
    }
    // Draws the active endpoint's bubble last so it stays on top.
    override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int {
      // Example with startActive and six children: positions 0 and 1 map to 0 and 1, positions 2
      // to 4 map to 3 to 5, and the last position maps to 2, so the start bubble draws last.
      val overlay = if (startActive) 2 else 3
      return when {
        drawingPosition == childCount - 1 -> overlay
        drawingPosition >= overlay -> drawingPosition + 1
        else -> drawingPosition
      }
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
      val selfWidth = MeasureSpec.getSize(widthMeasureSpec)
      val selfHeight = MeasureSpec.getSize(heightMeasureSpec)
      // Markers are 44 dp by at most 146 dp and bubbles 84 dp by 28 dp, each capped to the overlay
      // size.
      val markerWidth = exact(minOf(selfWidth, dp(44f)))
      val markerHeight = exact(minOf(selfHeight, dp(146f)))
      start.measure(markerWidth, markerHeight)
      end.measure(markerWidth, markerHeight)
      val bubbleWidth = exact(minOf(selfWidth, dp(84f)))
      val bubbleHeight = exact(minOf(selfHeight, dp(28f)))
      startBubble.measure(bubbleWidth, bubbleHeight)
      endBubble.measure(bubbleWidth, bubbleHeight)
      // Labels may shrink to fit but never exceed the width minus 12 dp.
      val labelWidth = MeasureSpec.makeMeasureSpec(
        (selfWidth - dp(12f)).coerceAtLeast(0),
        MeasureSpec.AT_MOST,
      )
      val labelHeight = MeasureSpec.makeMeasureSpec(
        selfHeight.coerceAtLeast(0),
        MeasureSpec.AT_MOST,
      )
      first.measure(labelWidth, labelHeight)
      last.measure(labelWidth, labelHeight)
      setMeasuredDimension(selfWidth, selfHeight)
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
      // Without a snapshot markerCenterPixels would throw, so children keep their earlier
      // positions.
      if (editor == null) return
      start.placeAt(markerLeft(RangeEditTarget.START), dp(42f))
      end.placeAt(markerLeft(RangeEditTarget.END), dp(42f))
      startBubble.placeAt(bubbleLeft(RangeEditTarget.START), dp(3f))
      endBubble.placeAt(bubbleLeft(RangeEditTarget.END), dp(3f))
      val horizontalPadding = dp(12f)
      // The labels sit in the bottom-left and bottom-right corners, 12 dp in from each side.
      first.placeAt(horizontalPadding, height - first.measuredHeight)
      last.placeAt(
        width - horizontalPadding - last.measuredWidth,
        height - last.measuredHeight,
      )
    }
    private fun View.placeAt(left: Int, top: Int) {
      layout(left, top, left + measuredWidth, top + measuredHeight)
    }
    // Centers the 44 dp marker on the endpoint's timeline position.
    fun markerLeft(target: RangeEditTarget): Int =
      (markerCenterPixels(target) - 44f * density * 0.5f).roundToInt()

    // Bubbles stay inside the overlay: at density 2 a center of 40 gives 40 − 84 = −44, clamped to
    // 0.
    fun bubbleLeft(target: RangeEditTarget): Int {
      val bubbleWidth = 84f * density
      return (markerCenterPixels(target) - bubbleWidth * 0.5f)
        .coerceIn(0f, (width - bubbleWidth).coerceAtLeast(0f)).roundToInt()
    }
  }
  internal companion object {
    /**
     * Negative sizes become 0 so the spec is always valid.
     */
    fun exact(value: Int): Int =
      MeasureSpec.makeMeasureSpec(value.coerceAtLeast(0), MeasureSpec.EXACTLY)
  }
}
