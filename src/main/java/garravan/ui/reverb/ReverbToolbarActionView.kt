/*
 * A toolbar action button built on NativeTopBarAction that animates its tint, background and
 * outline between tones and can show a morphing preview glyph. bindToolbarAction pushes palette,
 * tone, density, enabled state and click handler into the inner leaf view. setToolbarActionPreview
 * sets the morph, its progress and the preview tone. When the surface is not shared, a
 * three-channel color transition repaints the surface through paintSurface, which blends the
 * current and preview outlines by preview progress.
 */
package garravan.ui.reverb

import android.content.Context
import android.view.View
import androidx.core.graphics.ColorUtils
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativePathMorph
import garravan.ui.components.NativeTextSurfaceTarget
import garravan.ui.components.NativeToolbarActionTone
import garravan.ui.components.NativeToolbarStyle
import garravan.ui.components.NativeTopBarAction
import garravan.ui.components.srgbColorWithAlpha
import garravan.ui.interaction.view.NativeClickBinding

open class ReverbToolbarActionView(
    context: Context,
    density: Float,
    palette: NativeColorScheme,
    click: () -> Unit,
    contentDescription: String,
    enabled: Boolean,
    private val sharedSurface: Boolean,
    elevated: Boolean = false,
) : NativeTopBarAction(
    context,
    density,
    click,
    contentDescription,
    enabled,
    sharedSurface,
    elevated,
    palette.onSurface,
    ReverbTextSurface::invalidate,
    // The leaf's foreground passes the animated colour through to drawGlyph.
    { _: Any?, color: Any? -> color },
    ReverbDesign.appearance.toolbars.action,
),
    NativeTextSurfaceTarget {
        private val style: NativeToolbarStyle = ReverbDesign.appearance.toolbars
        private var palette: NativeColorScheme = palette
        private var tone: NativeToolbarActionTone = NativeToolbarActionTone.MUTED
        // Three channels: background, outline for tone, and outline for previewTone. Created only
        // when the surface is not shared, so paintSurface does nothing on shared surfaces.
        private var surfaceMotion: ViewColorTransition? = null
        // Created on the first setToolbarActionPreview call; until then previewTint falls back to
        // the static tint for previewTone.
        internal var previewTintMotion: ViewColorTransition? = null
        private var previewProgress = 0f
        private var previewTone: NativeToolbarActionTone = NativeToolbarActionTone.MUTED

        // Tint applied to the morphing preview glyph.
        private val previewTint: () -> Int = {
            previewTintMotion?.color(0) ?: NativeToolbarStyle.actionTint(this.palette, previewTone)
        }

        public fun bindToolbarAction(
            density: Float,
            palette: NativeColorScheme,
            enabled: Boolean,
            tone: NativeToolbarActionTone,
            click: () -> Unit,
        ) {
            this.palette = palette
            this.tone = tone
            // A shared surface is not painted by this view, so its preset and outline colors are
            // left alone.
            if (!sharedSurface) {
                val surfacePreset = palette.surfacePreset
                surface?.setSurfacePreset(surfacePreset)
                val surfaceContainerHigh = palette.surfaceContainerHigh
                val actionOutline = style.actionOutline(palette, tone)
                // The third channel starts at the current tone's outline, and updateSurfaceTargets
                // then moves it toward previewTone's outline.
                if (surfaceMotion == null) {
                    surfaceMotion = ViewColorTransition(
                        this,
                        intArrayOf(surfaceContainerHigh, actionOutline, actionOutline),
                        this::paintSurface,
                        null,
                    )
                }
                updateSurfaceTargets()
            }
            previewTintMotion?.retarget(*intArrayOf(NativeToolbarStyle.actionTint(palette, previewTone)))
            var actionTint = NativeToolbarStyle.actionTint(palette, tone)
            val onSurface = palette.onSurface
            // Layout is requested only when density actually changes, so rebinding with the same
            // density costs no layout pass.
            if (this.density != density) {
                requestLayout()
            }
            this.density = density
            val leaf = leaf
            if (leaf.density != density) {
                leaf.requestLayout()
            }
            leaf.density = density
            // The first bind snaps the tint instead of animating it.
            val wasUnbound = leaf.click == null
            leaf.click = click
            leaf.isEnabled = enabled
            leaf.isFocusable = enabled
            if (!enabled) {
                // Disabled actions keep their tone's hue at 38% alpha.
                actionTint = srgbColorWithAlpha(0.38f, actionTint)
            }
            val tint = intArrayOf(actionTint)
            if (wasUnbound) {
                leaf.colorMotion.snap(*tint)
            } else {
                leaf.colorMotion.retarget(*tint)
            }
            leaf.indication.updateColor(onSurface)
            // The binding calls leaf.click when the action fires, not the click argument, so it
            // always uses the current handler.
            leaf.controller.bind(NativeClickBinding(leaf.identity, enabled, { leaf.click?.invoke() }))
            leaf.updateGeometry(leaf.width, leaf.height)
            leaf.invalidate()
        }

        public fun setToolbarActionPreview(
            morph: NativePathMorph,
            progress: Float,
            tone: NativeToolbarActionTone,
        ) {
            // Progress is clamped, so 1.4 becomes 1 and -0.2 becomes 0, keeping the outline blend
            // in range.
            previewProgress = progress.coerceIn(0f, 1f)
            // Surface targets are recomputed only when the preview tone changes, not on every
            // progress update.
            if (previewTone != tone) {
                previewTone = tone
                updateSurfaceTargets()
            }
            // The first preview starts from the muted tint, so the glyph fades toward the preview
            // tone rather than appearing in it.
            val motion = previewTintMotion ?: ViewColorTransition(
                visual,
                intArrayOf(NativeToolbarStyle.actionTint(palette, NativeToolbarActionTone.MUTED)),
                visual::invalidate,
                null,
            ).also { previewTintMotion = it }
            motion.retarget(*intArrayOf(NativeToolbarStyle.actionTint(palette, previewTone)))
            this.morph = morph
            morphProgress = previewProgress.coerceIn(0f, 1f)
            // morphTint is a lambda that is re-read at draw time, so the glyph follows the running
            // tint transition on every frame.
            morphTint = previewTint
            leaf.invalidate()
            // The outline blend depends on previewProgress, so the surface is repainted even when
            // no color target changed.
            paintSurface()
        }

        // Serves as the surface transition's update callback. With previewProgress 0.25 the
        // outline is 75% current outline and 25% preview outline.
        public fun paintSurface() {
            val motion = surfaceMotion
            if (motion != null) {
                val background = motion.color(0)
                val currentOutline = motion.color(1)
                val previewOutline = motion.color(2)
                surface?.setPaletteImmediately(
                    background,
                    ColorUtils.blendARGB(currentOutline, previewOutline, previewProgress),
                )
            }
        }

        // Called after palette, tone or previewTone changes; the transition animates from its
        // present colors to the new targets.
        public fun updateSurfaceTargets() {
            surfaceMotion?.retarget(
                *intArrayOf(
                    palette.surfaceContainerHigh,
                    style.actionOutline(palette, tone),
                    style.actionOutline(palette, previewTone),
                )
            )
            paintSurface()
        }
}
