/*
 * Holds three untyped fields, onGlyphTint, view and text, which each of the four constructors
 * fills with different objects: a card with a header and optional paragraph, an action-sheet
 * scroll helper with callbacks, a cursor drawable with its resources and context, or a settings
 * selector with a heading. Each overridden member casts these fields back to the types one
 * particular constructor stored, so a member only works on an instance built by that constructor.
 * The nested-scroll members move the sheet through NativeActionSheetState and return how much of
 * each delta or velocity they consumed.
 */
package garravan.ui.components

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pools.SimplePool
import garravan.ui.controls.ControlPalette
import garravan.ui.reverb.AboutBrandHeader
import garravan.ui.reverb.PaintedSurfaceProvider
import garravan.ui.reverb.ReverbGlyphView
import garravan.ui.scroll.NativeVerticalNestedHost
import garravan.ui.scroll.NativeVerticalScrollSource
import garravan.ui.text.TextStyle
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter
import java.util.Objects

class NativeDetailCardMarker : NativeVerticalNestedHost, NativeSegmentedPresentation {
    @JvmField val onGlyphTint: Any
    @JvmField val view: Any
    @JvmField val text: Any?

    constructor(
        context: Context,
        body: TextStyle,
        converter: DensityWithConverter,
        pool: SimplePool<*>,
        style: NativeDetailCardStyle,
        text: String?,
        icon: ReverbGlyphView?,
        onGlyphTint: Any,
        cardProvider: PaintedSurfaceProvider,
    ) {
        this.onGlyphTint = onGlyphTint
        // Every field is assigned before AboutBrandHeader receives this, so the header never sees
        // an unset field.
        this.view = NativeGroupLayout(context, 14f, 1) { cardProvider(it) }
        // A paragraph is built only when there is no icon, and a null text shows as an empty
        // string; with an icon, text stays null.
        val paragraph = if (icon == null) {
            ParagraphView(context, body, converter, pool, 0).also { it.setText(text ?: "") }
        } else null
        this.text = paragraph
        val header = AboutBrandHeader(this, icon, context, style)
        val p = NativeGroupLayout.LayoutParams(-1, -1)
        (view as NativeGroupLayout).content.addView(header, p)

        (view as View).importantForAccessibility = 2
        if (this.text != null) {
            (this.text as View).isScreenReaderFocusable = false
        }
    }

    /**
     * Sheet constructor: postFling and preFling pass velocities to the view callback, and
     * onPointerDragCancelled returns the text callback.
     */
    constructor(
        onGlyphTint: NativeActionSheetState,
        view: (Float) -> Unit,
        text: () -> Unit,
    ) {
        this.onGlyphTint = onGlyphTint
        this.view = view
        this.text = text
    }

    /**
     * onGlyphTint and view are set before LegacyNativeCursorContext is given this, so they are
     * already in place when it receives the instance.
     */
    constructor(context: Context, width: Float, color: Int) {
        onGlyphTint = NativeEditableCursorDrawable(width, color)
        view = CursorResources(
            Objects.requireNonNull(context.resources),
            onGlyphTint as NativeEditableCursorDrawable,
        )
        text = `LegacyNativeCursorBinding$context$1`(context, this)
    }

    /**
     * Settings constructor: bindSurface, setContent and the painted-surface members all reach the
     * NativeSegmentedSurface held in onGlyphTint.
     */
    constructor(
        context: Context,
        style: NativeSettingsSelectorStyle,
        palette: ControlPalette,
        converter: DensityWithConverter,
        pool: SimplePool<*>,
        cardProvider: PaintedSurfaceProvider,
        glyphProvider: PaintedSurfaceProvider,
    ) {
        onGlyphTint = NativeSegmentedSurface(context, cardProvider)
        this.view = style
        val title: View = ParagraphView(context, style.sectionTitle, converter, pool, palette.content)
        // Marks the section title as a heading so screen readers can jump between sections.
        title.isAccessibilityHeading = true
        text = title
        (text as ParagraphView).paintedTextSurface = ParagraphLengthSupplier(glyphProvider, this)
    }

    override fun bindSurface(palette: ControlPalette) {
        (onGlyphTint as NativeSegmentedPresentation).bindSurface(palette)
    }

    /**
     * Non-null only for the sheet constructor, where text holds a callback; on other instances it
     * is null or fails the cast.
     */
    override val onPointerDragCancelled: (() -> Unit)?
        get() = text as (() -> Unit)?

    override fun getPaintedSurfaceColor(): Int? = (onGlyphTint as NativeSegmentedPresentation).paintedSurfaceColor

    override fun getPaintedTextSurface(): Long = (onGlyphTint as NativeSegmentedPresentation).paintedTextSurface

    override fun getSurface(): ViewGroup = (onGlyphTint as NativeSegmentedPresentation).surface

    /**
     * Passes the whole remaining vertical velocity to the callback and reports all of it as
     * consumed; the horizontal value is ignored.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun postFling(consumedX: Float, consumedY: Float): Float {
        (view as (Float) -> Unit)(consumedY)
        return consumedY
    }

    /**
     * Only user-driven scrolls move the sheet; any other source consumes nothing.
     */
    override fun postScroll(x: Float, y: Float, source: NativeVerticalScrollSource): Float {
        if (source != NativeVerticalScrollSource.USER_INPUT) return 0f
        val host = onGlyphTint as NativeActionSheetState
        // An offset that is not yet measured (NaN) counts as 0, so the return value is still a
        // real number.
        val before = if (host.offset.isNaN()) 0f else host.offset
        val after = host.newOffsetForDelta(y)
        host.offset = after
        host.changed()
        // Reports the change that was actually applied, e.g. offset 100 moved to 70 by a delta of
        // -30 returns -30.
        return after - before
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun preFling(velocity: Float): Float {
        val host = onGlyphTint as NativeActionSheetState

        // Only negative (upward) velocity is intercepted; any other velocity returns 0.
        if (velocity < 0f) {
            if (host.offset.isNaN()) {
                // Fails fast with IllegalStateException if a fling arrives before the sheet has an
                // offset.
                error("Sheet offset was read before measurement")
            }
            val offset = host.offset

            // checkNotNull throws IllegalStateException if the anchors were never set.
            val minimum = checkNotNull(host.anchors).minimum

            // The callback takes the fling only while the sheet sits above its minimum anchor; at
            // or below the minimum the fling is left to the content.
            if (offset > minimum) {
                (view as (Float) -> Unit)(velocity)
                return velocity
            }
        }
        return 0f
    }

    override fun preScroll(value: Float, source: NativeVerticalScrollSource): Float {

        // Positive deltas and non-user sources are not consumed here; postScroll sees whatever the
        // content leaves over.
        if (value >= 0f || source != NativeVerticalScrollSource.USER_INPUT) return 0f

        val host = onGlyphTint as NativeActionSheetState

        val before = if (host.offset.isNaN()) 0f else host.offset

        val after = host.newOffsetForDelta(value)
        host.offset = after
        host.changed()
        return after - before
    }

    override fun setContent(content: ViewGroup) {
        (onGlyphTint as NativeSegmentedPresentation).setContent(content)
    }
}
