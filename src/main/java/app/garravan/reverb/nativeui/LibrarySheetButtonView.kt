/*
 * One action button of a library or capture sheet: a ButtonSurface pill (filled when primary,
 * error colours when destructive) hosted on the sheet's content context. The host built here
 * routes the button's accessibility source nodes, text clip and hit layouts through the sheet,
 * and hitLayout exposes the pill's click to the sheet's pointer dispatch.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.ViewGroup
import app.garravan.reverb.NativeClickPhaseNode
import garravan.ui.input.phase.NativeViewPointerHitLayout

internal class LibrarySheetButton(
    context: Context,
    contentContext: NativeActionSheetContentContext,
    primary: Boolean,
    text: String,
    onClick: () -> Unit,
    icon: ReverbIcon? = null,
    destructive: Boolean = false,
) : ViewGroup(context), AutoCloseable {
    private val accessibility = contentContext.accessibility
    private val host = NativeMaterialButtonHost(
        environment = contentContext.environment,
        inputRoot = contentContext.inputRoot,
        interestedParent = { change -> contentContext.interestedParent(change as app.garravan.reverb.NativeDragPointerChange) },
        textWindow = accessibility.cursor,
        textGeometry = accessibility.geometry,
        sourceFacts = NativeMaterialButtonHost.Companion.ForSheetSourceNode(accessibility),
        registerTextClip = { view ->
            // The pill is clipped to its own bounds until the returned lease puts the previous
            // clip back.
            val previous = accessibility.extraClip
            val clip = NativeMaterialButtonHost.Companion.ClipLambda(view, previous)
            accessibility.extraClip = { clip(it) ?: previous(it) }
            val installed = accessibility.extraClip
            AutoCloseable { if (accessibility.extraClip === installed) accessibility.extraClip = previous }
        },
        createHit = NativeMaterialButtonHost.Companion.HitLambda(contentContext),
        admitChildren = { _, _, _ -> true },
        sourceProvider = null,
    )
    internal val surface = ButtonSurface(context, host, primary, text, onClick, icon, destructive)

    val hitLayout: NativeViewPointerHitLayout = contentContext.hit(
        this,
        listOf(NativeClickPhaseNode(surface, surface.nativeClickEndpoint, contentContext.interestedParent)),
        contains = { surface.containsPointerLayer(it.x, it.y) },
    )

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        addView(surface)
    }

    /** The button keeps its first environment; the sheet rebinds its colours through bind. */
    fun bindEnvironment(value: ReverbViewEnvironment) {
        if (value.textDensity != host.environment.textDensity) requestLayout()
    }

    override fun close() = surface.close()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        surface.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(surface.measuredWidth, surface.measuredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        surface.layout(0, 0, width, height)
    }
}
