/*
 * Lays out one onboarding row with a 44dp marker at the start, a title and an optional body, and a
 * trailing view whose size the caller gives in dp. All of these are merged into one accessibility
 * node. bindCard sets the text, the palette colors and whether the row can be activated. onMeasure
 * picks one of three arrangements: an inline row, text stacked under a side-by-side header, or a
 * header whose trailing view also drops below the marker. It stores that choice in fields that
 * onLayout reads. Touch, hover, key, focus and lifecycle events go to the interactions object,
 * which also receives the final size after each layout.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import garravan.ui.components.NativeColorScheme

import android.content.Context
import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import app.garravan.reverb.NativeClickPhaseEndpoint
import app.garravan.reverb.NativeClickPhaseHost
import garravan.ui.components.atMost
import garravan.ui.components.exact
import kotlin.math.ceil
import kotlin.math.roundToInt
import garravan.ui.geometry.Rect
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.DensityWithConverter
import garravan.ui.unit.LayoutDirection

abstract class OnboardingCardView(
    context: Context,
    typography: OnboardingPageTypography,
    converter: DensityWithConverter,
    fontResolver: PlatformFontResolver,
    val marker: OnboardingMarker,
    val trailing: View,
    trailingWidthDp: Int,
    trailingHeightDp: Int,
    factory: OnboardingNativeInteractionsFactory,
    role: NativeMergedRowRole,
) : ViewGroup(context), NativeMergedRowAccessibilityHost, NativeClickPhaseHost {
  private val trailingWidthDp = trailingWidthDp.toByte()
  private val trailingHeightDp = trailingHeightDp.toByte()
  private val title = ParagraphView(context, typography.titleMedium, converter, fontResolver, 0)
  private val body = ParagraphView(context, typography.bodyMedium, converter, fontResolver, 0)
  private val input = OnboardingNativeInteractions(
      this,
      this,
      false,
      false,
      null,
      factory.inputRoot,
  )
  override val mergedRowAccessibility: ReverbMergedRowAccessibility = ReverbMergedRowAccessibility(
      this,
      role,
      input::accessibilityLabel,
      input::dispatchAccessibility,
      null,
  )
  /**
   * Runs only while canActivate is true and the view is attached, and performClick checks the same
   * two conditions, so a click that arrives after detach or on an inactive card does nothing.
   */
  var onActivate: (() -> Unit)? = null
  private var canActivate = false
  /**
   * These fields are results that onMeasure writes and onLayout reads, so positions are only valid
   * after a measure pass.
   */
  private var textHeight = 0
  private var rowPadding = 0
  private var rowGap = 0
  private var headerHeight = 0
  private var stackedText = false
  private var stackedHeader = false
  private var bodyVisible = false

  init {
    clipChildren = false
    clipToPadding = false
    isClickable = true
    isFocusable = true
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    // Children cannot take focus, so the row itself is the only focus target, matching its single
    // merged accessibility node.
    descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    title.isScreenReaderFocusable = false
    body.isScreenReaderFocusable = false
    listOf(marker.view, title, body, trailing).forEach(::addView)
    // The role view is added last and is measured and laid out to cover the whole row.
    addView(mergedRowAccessibility.roleView)
    accessibilityDelegate = mergedRowAccessibility
    setOnClickListener { if (canActivate && isAttachedToWindow) onActivate?.invoke() }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
  }

  /**
   * A null or empty body hides the body view as GONE, so measure and layout skip both it and its
   * 2dp gap, and a null body is stored as an empty string. The glyph is recolored only when both
   * originalIcon and glyph are non-null.
   */
  fun bindCard(title: String?, body: String?, activatable: Boolean, palette: NativeColorScheme) {
    val onSurface = palette.onSurface
    input.bind(onSurface, activatable)
    canActivate = activatable
    // An inactive card is disabled and cannot be focused, in addition to ignoring clicks.
    isEnabled = activatable
    isFocusable = activatable
    this.title.text = title
    this.title.setTextColor(onSurface)
    bodyVisible = !body.isNullOrEmpty()
    this.body.visibility = if (bodyVisible) VISIBLE else GONE
    this.body.text = body.orEmpty()
    this.body.setTextColor(palette.onSurfaceVariant)
    val markerColor = palette.onPrimaryContainer
    marker.view.setPalette(palette.primaryContainer, 0)
    marker.text?.setTextColor(markerColor)
    val original = marker.originalIcon
    val glyph = marker.glyph
    if (original != null && glyph != null) glyph.bind(original, markerColor)
  }

  override val hasAccessibilitySemanticNode: Boolean get() = true
  override val mergesAccessibilityDescendants: Boolean get() = true
  override val nativeClickEndpoint: NativeClickPhaseEndpoint get() = input.pointerEndpoint
  override val accessibilityBoundsInView: Rect? get() = null
  open val accessibilityChecked: Boolean? get() = null
  open val accessibilityClickLabel: CharSequence? get() = null

  override fun onHoverEvent(event: MotionEvent): Boolean {
    val consumed = super.onHoverEvent(event)
    // super runs first, so its handling still happens even when the interactions handler consumes
    // the event.
    return input.input.hover(event) || consumed
  }

  override fun onTouchEvent(event: MotionEvent) = input.input.touch(event)

  override fun onKeyDown(keyCode: Int, event: KeyEvent) = input.input.key(event)

  override fun onKeyUp(keyCode: Int, event: KeyEvent) = input.input.key(event)

  override fun performClick(): Boolean = canActivate && isAttachedToWindow && super.performClick()

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    input.attached()
  }

  override fun onCancelPendingInputEvents() {
    super.onCancelPendingInputEvents()
    input.cancel()
  }

  override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: android.graphics.Rect?) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    input.focusChanged(gainFocus)
  }

  override fun onDetachedFromWindow() {
    // The interactions object is detached before super, the reverse of the attach order.
    input.detached()
    super.onDetachedFromWindow()
  }

  override fun addChildrenForAccessibility(children: ArrayList<View>) {
    mergedRowAccessibility.addChildrenForAccessibility(children)
  }

  override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
    // Returning null removes the row's own node whenever the merged accessibility reports that no
    // node is present.
    return if (mergedRowAccessibility.isNodePresent) super.createAccessibilityNodeInfo() else null
  }

  /**
   * Width comes from the spec size whatever its mode. Example at density 2 with width 360px and
   * trailing 48dp: padding 32, gap 28, marker 88 and trailing 96 give 360-64-88-96-56=56px of text
   * width. A wider title triggers a retry with padding 24 and gap 16, giving 360-48-88-96-32=96px,
   * and the text stacks only if the title is still wider.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val width = MeasureSpec.getSize(widthMeasureSpec)
    rowPadding = dpToPx(16)
    rowGap = dpToPx(14)
    val marker = dpToPx(44)
    val trailing = dpToPx(trailingWidthDp.toInt())
    val required = dpToPx(trailingHeightDp.toInt())
    // The title's unwrapped width, rounded up, is used only to decide whether the title fits on
    // the inline row.
    val titleWidth = ceil(
        ParagraphView.ensureIntrinsics(
            title.cacheForMeasure(),
            if (title.layoutDirection == LAYOUT_DIRECTION_RTL) LayoutDirection.Rtl else LayoutDirection.Ltr,
        ).maxIntrinsicWidth,
    ).roundToInt()
    fun inlineTextWidth(): Int =
        (width - rowPadding * 2 - marker - trailing - rowGap * 2).coerceAtLeast(0)
    var textWidth = inlineTextWidth()
    // Try tighter spacing before falling back to the stacked layout.
    if (titleWidth > textWidth) {
      rowPadding = dpToPx(12)
      rowGap = dpToPx(8)
      textWidth = inlineTextWidth()
    }
    stackedText = titleWidth > textWidth
    // If the marker, one gap and the trailing view cannot sit side by side, the trailing view
    // moves below the marker, and headerHeight adds both heights plus a gap.
    stackedHeader = stackedText && width - rowPadding * 2 < marker + trailing + rowGap
    headerHeight = if (stackedHeader) marker + required + rowGap else maxOf(marker, required)
    // Stacked text spans the full width inside the padding.
    if (stackedText) textWidth = (width - rowPadding * 2).coerceAtLeast(0)
    this.marker.view.measure(exact(marker), exact(marker))
    this.trailing.measure(exact(trailing), exact(required))
    // Text gets an at-most width and unbounded height so it wraps to any number of lines.
    title.measure(atMost(textWidth), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    if (bodyVisible) body.measure(
        atMost(textWidth),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    )
    textHeight = title.measuredHeight + if (bodyVisible) dpToPx(2) + body.measuredHeight else 0
    // Stacked rows add the header, a gap and the text. Inline rows use the taller of the header
    // and the text.
    val contentHeight = rowPadding * 2 + if (stackedText) headerHeight + rowGap + textHeight else
      maxOf(headerHeight, textHeight)
    setMeasuredDimension(
        resolveSize(width, widthMeasureSpec),
        resolveSize(contentHeight, heightMeasureSpec),
    )
    mergedRowAccessibility.roleView.measure(exact(measuredWidth), exact(measuredHeight))
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    // In an inline row the marker is centered over the whole height. When only the text is
    // stacked, it is centered within headerHeight. A stacked header puts it flush at the top
    // padding.
    val markerTop = if (stackedText) {
      rowPadding + if (stackedHeader) 0 else {
            ((headerHeight - marker.view.measuredHeight) / 2f).roundToInt()
          }
    } else ((height - marker.view.measuredHeight) / 2f).roundToInt()
    val trailingTop = if (stackedText) {
      // With a stacked header, the trailing view sits one gap below the marker. Otherwise it is
      // centered like the marker.
      rowPadding + if (stackedHeader) marker.view.measuredHeight + rowGap else
            ((headerHeight - trailing.measuredHeight) / 2f).roundToInt()
    } else ((height - trailing.measuredHeight) / 2f).roundToInt()
    placeStart(marker.view, rowPadding, markerTop)
    val textStart = rowPadding + if (stackedText) 0 else marker.view.measuredWidth + rowGap
    val textTop = if (stackedText) rowPadding + headerHeight + rowGap else
          ((height - textHeight) / 2f).roundToInt()
    placeStart(title, textStart, textTop)
    if (bodyVisible) {
      placeStart(body, textStart, textTop + title.measuredHeight + dpToPx(2))
    }
    // The trailing start is computed from the left, so in RTL placeStart mirrors it to the leading
    // side.
    placeStart(trailing, width - rowPadding - trailing.measuredWidth, trailingTop)
    mergedRowAccessibility.roleView.layout(0, 0, width, height)
    // The interactions object gets the final size only after every child is placed.
    input.measured(width, height)
  }

  private fun placeStart(view: View, start: Int, top: Int) {
    // The start offset is measured from the leading edge. In RTL it is mirrored: with width 360,
    // start 24 and a child 88 wide, left = 360-24-88 = 248.
    val left = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - start - view.measuredWidth else
          start
    view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
  }

  fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
}
