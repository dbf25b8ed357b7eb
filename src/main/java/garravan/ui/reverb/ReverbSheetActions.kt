/*
 * Builds an action sheet's button row on NativeMergedActionLayout and exposes a pointer hit tree
 * for it. The root node covers this view's bounds and holds one node for actionSurface, and that
 * node holds every button's hit layout. Initializers and init blocks run top to bottom, so
 * hitLayout can only be built after hitChildren and surfaceHits exist.
 */
package garravan.ui.reverb

import android.content.Context
import java.util.Collections
import garravan.ui.components.NativeActionSheetContentContext
import garravan.ui.components.NativeMergedActionLayout
import garravan.ui.geometry.Offset
import garravan.ui.input.phase.NativeViewPointerHitLayout

internal class ReverbSheetActions(
    context: Context,
    private val host: NativeActionSheetContentContext,
    environment: ReverbTheme,
    val buttons: List<ReverbSheetButton>
) : NativeMergedActionLayout(context, buttons, environment.palette), AutoCloseable {
    private var environment = environment
    private var closed = false
    val hitLayout: NativeViewPointerHitLayout

    init {
        val density = environment.density.density
        if (buttons.size > 1) asActionFooter(density)
    }

    private val hitChildren: List<NativeViewPointerHitLayout> =
        Collections.unmodifiableList(buttons.asReversed().map { it.hitLayout })
    private val surfaceHits = listOf(
        host.hit(
            actionSurface,
            emptyList<Any>(),
            { hitChildren },
            0L,
            { point: Offset -> actionSurface.containsVisualPoint(point.x, point.y) }
        )
    )

    init {
        hitLayout = host.hit(
            this,
            emptyList<Any>(),
            { surfaceHits },
            0L,
            { point: Offset -> point.x >= 0f && point.y >= 0f && point.x < width && point.y < height }
        )
    }

    fun bindEnvironment(environment: ReverbTheme) {
        val oldDensity = this.environment.density
        if (this.environment !== environment) {
            // This is true when the density is unchanged. Only a change in density calls
            // asActionFooter again and requests a layout.
            val effectChanged = oldDensity == environment.density
            this.environment = environment
            bindPalette(environment.palette)
            buttons.forEach { it.bindEnvironment(environment) }
            if (!effectChanged) {
                if (isActionFooter) asActionFooter(environment.density.density)
                requestLayout()
            }
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        var failure: Throwable? = null
        // Buttons close in reverse order. Every button is tried, the first throwable is rethrown
        // at the end, later ones are attached to it as suppressed, and an instance is never
        // suppressed onto itself.
        for (button in buttons.asReversed()) {
            try {
                button.close()
            } catch (t: Throwable) {
                if (failure == null) failure = t else if (failure !== t) failure.addSuppressed(t)
            }
        }
        failure?.let { throw it }
    }
}
