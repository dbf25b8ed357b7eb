/*
 * Draws a round blob that swells and ripples with an activity level and eight band levels, and
 * works out which ink a readout glyph placed over it should use. A Choreographer frame callback
 * eases the current activity, bands, life, silence and presence toward their targets and
 * invalidates the view. onDraw hands the eased values to one of two renderers, an AGSL
 * RuntimeShader or a Path with gradient paints, and both compute the same outline. updateState
 * sets the targets and feeds the palette through a ViewColorTransition, while lifecycle callbacks
 * call ensureAnimationState to start, stop or snap the frame loop. Whenever the transition values,
 * palette or geometry change, publishReadoutAppearance recomputes the ink choice and notifies the
 * listener only when the packed result differs from the last one.
 */
package garravan.ui.components.blob

import garravan.ui.components.blob.AudioBlobMaterialKt.audioBlobColorLife
import garravan.ui.components.blob.AudioBlobMaterialKt.audioBlobMaterialLuminance
import garravan.ui.components.blob.AudioBlobMaterialKt.blobBlend
import garravan.ui.components.blob.AudioBlobMaterialKt.blobMaterialSample
import garravan.ui.components.blob.AudioBlobMaterialKt.rasterDarkInkLuminance
import garravan.ui.components.blob.AudioBlobMaterialKt.rasterLightInkLuminance
import garravan.ui.components.blob.AudioBlobMaterialKt.transitionSupportLuminance
import garravan.ui.components.blob.AudioBlobMaterialKt.`audioBlobInkNeedsSupport$channel` as audioBlobInkNeedsSupportChannel
import garravan.ui.components.blob.AudioBlobMaterialKt.`audioBlobInkNeedsSupport$safe` as audioBlobInkNeedsSupportSafe
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ComposeShader
import android.graphics.LightingColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import android.provider.Settings
import android.view.Choreographer
import android.view.View

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.components.advanceBlobTransition
import garravan.ui.components.silenceBlobDrainMaskColor
import garravan.ui.components.silenceBlobMutedColor

/**
 * Canvas view that draws an audio-reactive blob, using an AGSL shader on
 * API 33 and newer and a path-based fallback elsewhere.
 */
class AudioReactiveBlobView(context: Context) : View(context) {
    /**
     * Reads the global animator duration scale from system settings on every call, defaulting to
     * 1; motionDurationScale wraps it so that a SecurityException is caught and bad values are
     * replaced.
     */
    private val durationScale: () -> Float = {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    }

    /**
     * Both implementations take the same inputs, so onDraw and the readout logic work the same
     * whichever one was chosen; resize receives every size change from onSizeChanged.
     */
    internal interface Renderer {
        fun resize(width: Int, height: Int)

        /** Returns false when the palette is unchanged. */
        fun setPalette(primary: Int, tertiary: Int, paused: Int): Boolean

        /**
         * Receives the lighting filter built by readoutMaterialCorrection, or null to remove it,
         * and applies it to every paint the renderer draws with.
         */
        fun setReadoutColorFilter(filter: LightingColorFilter?)

        /**
         * Draws one frame. amplitude already includes the life and presence scaling, and bands
         * holds eight levels: the first four drive the slow three-lobe wave and the last four
         * drive the fine seven-lobe ripple.
         */
        fun draw(
            canvas: Canvas,
            width: Int,
            height: Int,
            time: Float,
            activity: Float,
            amplitude: Float,
            bands: FloatArray,
            colorLife: Float,
            presence: Float,
            silence: Float,
        )
    }

    /**
     * getInstance returns the Choreographer of the calling thread, so frame callbacks run on the
     * thread that creates the view.
     */
    internal val choreographer = Choreographer.getInstance()
    /**
     * targetBands is what the frame loop eases toward, and currentBands is what is drawn; indices
     * 0 to 3 feed the low wave and 4 to 7 feed the high ripple in both renderers.
     */
    internal val targetBands = FloatArray(8)
    private val currentBands = FloatArray(8)

    /**
     * Playback flags last passed to updateState; they decide targetLife, targetSilence,
     * targetPresence and whether frames run.
     */
    internal var active = false
    internal var enabledState = true
    internal var saving = false
    internal var renderingVisible = true
    private var skipSilenceEnabled = false
    /**
     * Makes targetSilence 1 while playing, and is cleared whenever playback stops or saving
     * begins.
     */
    internal var silenceSuppressed = false
    /**
     * Each animated quantity has a target set from state and a current value that the frame loop
     * eases toward it; only current values are drawn.
     */
    internal var targetActivity = 0f
    internal var currentActivity = 0f
    private var currentSilence = 0f
    private var currentPresence = 0f
    /**
     * Life scales both the blob radius and its colour; it targets 1 while playing,
     * BlobInactiveLife when idle and BlobDisabledLife when disabled.
     */
    internal var targetLife = BlobInactiveLife
    internal var currentLife = BlobInactiveLife
    /**
     * Accumulated animation time in seconds, advanced only while frames run, so the wave phase
     * holds still while paused.
     */
    private var shaderTimeSeconds = 0f
    /**
     * Choreographer timestamp of the last frame; 0 means there is no anchor, and the next frame
     * then advances by one display frame.
     */
    private var lastFrameNanos = 0L
    /**
     * True while a frame callback is queued, so postNextFrame never queues a second one.
     */
    internal var framePosted = false
    /**
     * Palette colours last accepted by the renderer, read by the readout ink calculation.
     */
    internal var materialPrimary = 0
    internal var materialTertiary = 0
    internal var materialPaused = 0
    /**
     * Created on the first updateState call and reused afterwards.
     */
    internal var paletteMotion: ViewColorTransition? = null
    /**
     * Latched while a life or presence transition runs, so the readout keeps reporting a
     * transition until the palette animation that follows it also settles.
     */
    private var materialTransitionOwnsPalette = false
    /**
     * System.nanoTime of the last audio signal, or 0 for none; hasRecentAudioSignal keeps frames
     * running for AudioSignalHoldNanos after it.
     */
    internal var lastAudioSignalNanos = 0L
    /**
     * Readout geometry and colours from updateReadoutGeometry; the min and max pairs are blend
     * positions between primary and tertiary, with one pair for each renderer.
     */
    private var readoutRadiusPixels = 0f
    private var readoutBackground = 0
    private var readoutUsesBackdropInkWhenUncovered = false
    /**
     * Cached ink choice for the bare background, recomputed only when the background colour
     * changes.
     */
    private var readoutBackdropUsesDarkInk = false
    private var readoutLayerOpacity = 1f
    private var readoutAgslMin = 0f
    private var readoutAgslMax = 1f
    private var readoutFallbackMin = 0f
    private var readoutFallbackMax = 1f
    /**
     * Last published bit set: 1 for dark ink, 2 for transition active, 4 for support needed; -1
     * matches no possible value and so forces the next publish.
     */
    private var lastReadoutAppearance = -1
    /**
     * Receives dark ink, transition active and support needed, and is called only when one of them
     * changes.
     */
    var onReadoutAppearanceChanged: ((Boolean, Boolean, Boolean) -> Unit)? = null
        set(value) {
            field = value
            // Resetting the cache makes a newly set listener receive the current appearance at
            // once.
            lastReadoutAppearance = -1
            publishReadoutAppearance()
        }
    /**
     * Set after reading the duration scale throws SecurityException; every playback state change
     * clears it, so the read is retried.
     */
    private var scaleReadDenied = false
    /**
     * The last value and its filter are kept for each direction, so switching back and forth
     * between the same values reuses the filter objects.
     */
    private var darkeningCorrection = 0
    private var darkeningFilter: LightingColorFilter? = null
    private var lighteningCorrection = 0
    private var lighteningFilter: LightingColorFilter? = null
    // A negative value darkens and a positive value lightens every blob paint
    // through a cached lighting filter.
    internal var readoutMaterialCorrection: Int = 0
        set(value) {
            if (field == value) return
            field = value
            val shift = if (value < 0) {
                if (darkeningCorrection != value) {
                    darkeningCorrection = value
                    // Multiplies each RGB channel. For value -16 the multiplier is 0xEFEFEF, so a
                    // channel of 255 becomes 239 and black stays black.
                    darkeningFilter = LightingColorFilter(0xFFFFFF + value * 0x010101, 0)
                }
                darkeningFilter
            } else if (value > 0) {
                if (lighteningCorrection != value) {
                    lighteningCorrection = value
                    // Scales each channel down and then adds the same amount, so white stays white
                    // while black rises. For value 16 a channel c becomes c × 239/255 + 16: 0
                    // becomes 16 and 255 stays 255.
                    lighteningFilter = LightingColorFilter(0xFFFFFF - value * 0x010101, value * 0x010101)
                }
                lighteningFilter
            } else null
            // A value of zero passes null, which removes any filter from the renderer's paints.
            renderer.setReadoutColorFilter(shift)
            invalidate()
        }

    /**
     * If constructing the shader throws, the path renderer is used instead.
     */
    internal val renderer: Renderer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        runCatching { ShaderRenderer() }.getOrElse { FallbackRenderer() }
    } else {
        FallbackRenderer()
    }

    /**
     * Clears framePosted first so that postNextFrame at the end can queue the next callback, then
     * eases every current value toward its target.
     */
    internal val frameCallback = Choreographer.FrameCallback { frameNanos ->
        framePosted = false
        val motionDurationScale = motionDurationScale()
        // A scale of zero means animations are off, so values jump to their targets and the loop
        // ends.
        if (motionDurationScale == 0f) {
            stopFrames()
            snapPresentationToTargets()
            return@FrameCallback
        }
        // The lifecycle or the targets may have changed since posting; dropping the anchor makes
        // the next start use a one-frame step.
        if (!shouldAnimate()) {
            lastFrameNanos = 0L
            return@FrameCallback
        }
        val previousFrame = lastFrameNanos
        // The first frame after a pause advances by one display frame instead
        // of the whole paused interval.
        val measuredDeltaSeconds = if (previousFrame == 0L) {
            // An unknown, non-finite or below-24 refresh rate falls back to 60 Hz; at 120 Hz the
            // first step is 1/120 s, about 8.3 ms.
            val refreshRate = display?.refreshRate
                ?.takeIf { it.isFinite() && it >= 24f }
                ?.coerceIn(24f, 240f) ?: 60f
            1f / refreshRate
        } else {
            ((frameNanos - previousFrame) / 1_000_000_000f).coerceIn(1f / 1_000f, 1f / 10f)
        }
        lastFrameNanos = frameNanos
        // Raising the Android animator scale slows the motion instead of
        // enlarging each animation step.
        val deltaSeconds = measuredDeltaSeconds / motionDurationScale
        shaderTimeSeconds += deltaSeconds
        // Response rates are expressed per 30 Hz step.
        val frames = (30f * deltaSeconds).coerceIn(0f, 3f).toDouble()
        val activityResponse = if (targetActivity > currentActivity) 0.72f else 0.16f
        // Raising the remaining fraction to the step count keeps easing independent of frame rate.
        // At 60 Hz frames is 0.5, so a rise blends 1 - 0.28^0.5 ≈ 0.47 of the gap, and two such
        // frames close 72% of it, the same as one 30 Hz step. Falls use 0.16, so activity rises
        // fast and decays slowly.
        val activityBlend = 1f - (1f - activityResponse).toDouble().pow(frames).toFloat()
        currentActivity += (targetActivity - currentActivity) * activityBlend
        // Per 30 Hz step, bands close 68% of a rising gap and 13% of a falling gap, so peaks
        // attack quickly and release slowly.
        val bandRise = 1f - 0.32f.toDouble().pow(frames).toFloat()
        val bandFall = 1f - 0.87f.toDouble().pow(frames).toFloat()
        for (index in currentBands.indices) {
            val target = targetBands[index]
            val current = currentBands[index]
            currentBands[index] = current + (target - current) * (if (target > current) bandRise else bandFall)
        }
        // Values before easing, compared afterwards to decide whether the readout appearance must
        // be republished.
        val previousLife = currentLife
        val previousSilence = currentSilence
        val previousPresence = currentPresence
        val lifeResponseRate = if (targetLife > currentLife) 0.18f else 0.15f
        val lifeBlend = 1f - (1f - lifeResponseRate).toDouble().pow(frames).toFloat()
        currentLife += (targetLife - currentLife) * lifeBlend
        // Snapping within the epsilon ends the exponential tail, which would otherwise never reach
        // the target exactly and would keep frames running.
        if (abs(currentLife - targetLife) <= LifeAnimationEpsilon) currentLife = targetLife
        currentSilence = advanceBlobTransition(
            currentSilence,
            targetSilence,
            deltaSeconds,
            SilenceRiseRate,
            SilenceFallRate,
        )
        currentPresence = advanceBlobTransition(
            currentPresence,
            targetPresence,
            deltaSeconds,
            BlobPresenceRiseRate,
            BlobPresenceFallRate,
        )
        // The readout inputs do not include activity or bands, so publishing is skipped on frames
        // where only audio motion changed.
        if (
            currentLife != previousLife ||
            currentSilence != previousSilence ||
            currentPresence != previousPresence
        ) {
            publishReadoutAppearance()
        }
        invalidate()
        // Posting with immediate false lets a settled, quiet blob fall back to the idle delay.
        postNextFrame(immediate = false)
    }

    init {
        // The blob is a status surface, not an interactive widget.
        setWillNotDraw(false)
        setFocusable(false)
        setClickable(false)
    }

    /**
     * Attach, focus and visibility changes all call ensureAnimationState, because shouldAnimate
     * depends on each of them.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ensureAnimationState()
    }

    /**
     * Frames stop before detaching, so no queued callback runs against a detached view.
     */
    override fun onDetachedFromWindow() {
        stopFrames()
        super.onDetachedFromWindow()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        ensureAnimationState()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        ensureAnimationState()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The shader takes the size as a uniform and the path renderer drops its size-dependent
        // gradients; readout coverage depends on the smaller side, so the appearance is recomputed
        // too.
        renderer.resize(w, h)
        publishReadoutAppearance()
    }

    /** Applies the playback state and palette that drive the blob. */
    fun updateState(
        active: Boolean,
        enabled: Boolean,
        saving: Boolean,
        visible: Boolean,
        style: NativeAudioBlobStyle,
        materialPaused: Boolean,
        skipSilence: Boolean,
    ) {
        // When materialPaused is set, filledResting replaces resting as the paused colour of the
        // three-colour palette.
        val target = style.primary
        val reveal = style.tertiary
        val pausedMaterial = if (materialPaused) style.filledResting else style.resting
        // Only flag changes restart the frame loop below; palette changes do not.
        val stateChanged = this.active != active ||
            enabledState != enabled ||
            this.saving != saving ||
            renderingVisible != visible ||
            skipSilenceEnabled != skipSilence
        this.active = active
        enabledState = enabled
        this.saving = saving
        skipSilenceEnabled = skipSilence
        renderingVisible = visible
        // Disabled takes precedence and gives 0.36; playing without saving gives 1; every other
        // case gives 0.38.
        targetLife = if (!enabled) BlobDisabledLife else if (active && !saving) 1f else BlobInactiveLife

        var transitionedPalette = paletteMotion
        if (transitionedPalette == null) {
            // The first call builds the transition and applies the palette directly, with primary
            // and tertiary forced opaque, so the first frame already has colours.
            transitionedPalette = ViewColorTransition(
                this,
                intArrayOf(target, reveal, pausedMaterial),
                {
                    // Animated palette frames reach the renderer and the readout decision; the
                    // transition's displayed colours are primary, tertiary and paused, in order.
                    val motion = checkNotNull(paletteMotion)
                    val primary = motion.color(0)
                    val tertiary = motion.color(1)
                    val paused = motion.color(2)
                    if (renderer.setPalette(primary, tertiary, paused)) {
                        // Fields update only when the renderer reports a change, so repeated
                        // identical frames publish nothing.
                        materialPrimary = primary
                        materialTertiary = tertiary
                        this.materialPaused = paused
                        publishReadoutAppearance()
                    }
                },
                null,
            )
            paletteMotion = transitionedPalette
            materialPrimary = target or 0xFF000000.toInt()
            materialTertiary = reveal or 0xFF000000.toInt()
            this.materialPaused = pausedMaterial
            renderer.setPalette(materialPrimary, materialTertiary, pausedMaterial)
            publishReadoutAppearance()
        }
        // While visible the palette animates toward the new colours; a hidden view jumps straight
        // to them.
        if (visible) transitionedPalette.retarget(target, reveal, pausedMaterial)
        else transitionedPalette.snap(target, reveal, pausedMaterial)

        // Stopping or saving clears all audio targets, including the signal time, so
        // hasRecentAudioSignal turns false at once.
        if (!active || saving) {
            silenceSuppressed = false
            targetActivity = 0f
            targetBands.fill(0f)
            lastAudioSignalNanos = 0L
        }
        if (stateChanged) {
            scaleReadDenied = false
            // The pending callback is removed so that ensureAnimationState can repost immediately
            // under the new flags instead of waiting for an idle-delayed frame.
            if (framePosted) {
                choreographer.removeFrameCallback(frameCallback)
                framePosted = false
            }
            ensureAnimationState()
        }
        if (stateChanged) invalidate()
        // Published on every call, since the palette or the flags may have changed the ink; the
        // bit cache prevents redundant listener calls.
        publishReadoutAppearance()
    }

    /** Updates the readout geometry and republishes the appearance when anything changed. */
    internal fun updateReadoutGeometry(
        radiusPixels: Float,
        background: Int,
        agslMin: Float,
        agslMax: Float,
        fallbackMin: Float,
        fallbackMax: Float,
        usesBackdropInk: Boolean,
        layerOpacity: Float,
    ) {
        // Uses exact float comparison, so any change, however small, republishes.
        if (
            readoutRadiusPixels == radiusPixels &&
            readoutBackground == background &&
            readoutUsesBackdropInkWhenUncovered == usesBackdropInk &&
            readoutLayerOpacity == layerOpacity &&
            readoutAgslMin == agslMin && readoutAgslMax == agslMax &&
            readoutFallbackMin == fallbackMin && readoutFallbackMax == fallbackMax
        ) return
        readoutRadiusPixels = radiusPixels
        if (readoutBackground != background) {
            // The backdrop ink depends on the background alone, so it is only
            // recomputed when the background changes.
            readoutBackdropUsesDarkInk = audioBlobMaterialLuminance(background) >= 0.179
            readoutBackground = background
        }
        readoutUsesBackdropInkWhenUncovered = usesBackdropInk
        readoutLayerOpacity = layerOpacity
        readoutAgslMin = agslMin
        readoutAgslMax = agslMax
        readoutFallbackMin = fallbackMin
        readoutFallbackMax = fallbackMax
        publishReadoutAppearance()
    }

    /**
     * Base radius as a fraction of the smaller side, the same formula both renderers use. With
     * activity 0 it is 0.33 at life 1 and about 0.184 at life 0.38.
     */
    private fun baseRadiusFraction(activity: Float): Float =
        (activity * 0.018f + 0.235f) * currentLife + 0.095f

    /**
     * Returns early without a listener, so nothing is cached until one is set.
     */
    internal fun publishReadoutAppearance() {
        val callback = onReadoutAppearanceChanged ?: return
        val minimumSize = minOf(width, height).toFloat()
        val renderer = renderer
        // The glyph counts as covered only when it lies inside the resting blob
        // and the blob material there is opaque.
        val coversAnimatedGlyph = if (
            !(minimumSize <= 0f || readoutRadiusPixels <= 0f) &&
            (renderer !is FallbackRenderer ||
                materialPaused ushr 24 == 0xFF ||
                !(audioBlobColorLife(currentLife, currentPresence) < 1f))
        ) {
            // At life 1 and presence 1 the threshold is 0.33 - 0.079 - 0.012 = 0.239, so in a 200
            // px view the readout radius may be up to about 47.8 px.
            val halo = currentLife * BlobIdleHaloFraction * currentPresence
            readoutRadiusPixels / minimumSize <= baseRadiusFraction(0f) - halo - ReadoutClearanceFraction
        } else {
            // Zero size or zero radius counts as uncovered. With the path renderer, so does a
            // translucent paused colour while colour life is below 1.
            false
        }
        // An uncovered glyph on a view that allows it takes the ink precomputed for the bare
        // background.
        val deferToBackdrop = readoutUsesBackdropInkWhenUncovered && !coversAnimatedGlyph
        var darkInk = if (deferToBackdrop) readoutBackdropUsesDarkInk else {
            // Otherwise the ink follows the blob material sampled halfway between primary and
            // tertiary.
            val sampled = blobBlend(0.5f, materialPrimary, materialTertiary)
            audioBlobMaterialLuminance(
                blobMaterialSample(
                    sampled,
                    materialPaused,
                    currentLife,
                    currentPresence,
                    currentSilence,
                    renderer is FallbackRenderer,
                    0.5f,
                ),
            ) >= transitionSupportLuminance
        }
        var needsSupport = readoutNeedsSupport(darkInk, minimumSize, coversAnimatedGlyph)
        // The opposite ink is adopted when it reads without support.
        if (!deferToBackdrop && needsSupport) {
            val flippedInk = !darkInk
            // If both inks need support, the sampled ink is kept and support stays on.
            if (!readoutNeedsSupport(flippedInk, minimumSize, coversAnimatedGlyph)) {
                darkInk = flippedInk
                needsSupport = false
            }
        }
        // A life or presence change sets the ownership flag. It stays set while the palette
        // transition keeps interpolating, and clears once both have settled.
        val supportTargetChanged = currentPresence != targetPresence || currentLife != targetLife
        if (supportTargetChanged) materialTransitionOwnsPalette = true
        val supportTransitionActive = supportTargetChanged ||
            materialTransitionOwnsPalette && paletteMotion?.isInterpolating() == true
        if (!supportTransitionActive) materialTransitionOwnsPalette = false
        // For example, dark ink with support and no transition packs to 1 or 4 = 5.
        val appearance = (if (darkInk) 1 else 0) or
            (if (needsSupport) 4 else 0) or
            (if (supportTransitionActive) 2 else 0)
        if (appearance != lastReadoutAppearance) {
            lastReadoutAppearance = appearance
            callback((appearance and 1) != 0, supportTransitionActive, (appearance and 4) != 0)
        }
    }

    /** Whether the readout needs a support layer when drawn with the given ink. */
    private fun readoutNeedsSupport(darkInk: Boolean, minimumSize: Float, coversAnimatedGlyph: Boolean): Boolean {
        // Without a size or a radius there is nothing to measure, so support is assumed.
        if (minimumSize <= 0f || readoutRadiusPixels <= 0f) return true
        val minimumRadiusFraction = baseRadiusFraction(0f)
        val specularFromSample = renderer is FallbackRenderer
        // Glyph radius relative to the smallest resting blob radius, running from 0 at the centre
        // to 1 at the edge; a 40 px radius in a 200 px view at life 1 gives 40/200/0.33 ≈ 0.61.
        val coverage = (readoutRadiusPixels / minimumSize / minimumRadiusFraction).coerceIn(0f, 1f)
        // Material colours at the quietest and the most engaged blend positions for the active
        // renderer type.
        val rest = blobBlend(
            if (specularFromSample) readoutFallbackMin else readoutAgslMin,
            materialPrimary,
            materialTertiary,
        )
        val engaged = blobBlend(
            if (specularFromSample) readoutFallbackMax else readoutAgslMax,
            materialPrimary,
            materialTertiary,
        )
        // Each colour is sampled at the centre and at the glyph radius, so the channel check sees
        // the range of colours under the glyph.
        val restCenter = blobMaterialSample(
            rest, materialPaused, currentLife, currentPresence, currentSilence, specularFromSample, 0f,
        )
        val engagedCenter = blobMaterialSample(
            engaged, materialPaused, currentLife, currentPresence, currentSilence, specularFromSample, 0f,
        )
        val restUnderGlyph = blobMaterialSample(
            rest, materialPaused, currentLife, currentPresence, currentSilence, specularFromSample, coverage,
        )
        val engagedUnderGlyph = blobMaterialSample(
            engaged, materialPaused, currentLife, currentPresence, currentSilence, specularFromSample, coverage,
        )
        val channel = { shift: Int ->
            audioBlobInkNeedsSupportChannel(
                darkInk,
                restCenter,
                engagedCenter,
                restUnderGlyph,
                engagedUnderGlyph,
                coversAnimatedGlyph,
                readoutBackground,
                shift,
            )
        }
        // Each RGB channel is resolved separately and recombined into one opaque colour for the
        // contrast check.
        val blob = (channel(16) shl 16) or 0xFF000000.toInt() or (channel(8) shl 8) or channel(0)
        // A translucent readout layer is blended over the background before the ink is measured;
        // an opaque layer uses the raster ink luminance directly.
        val inkLuminance = if (readoutLayerOpacity < 1f) {
            audioBlobMaterialLuminance(
                blobBlend(readoutLayerOpacity, readoutBackground, if (darkInk) DarkInk else LightInk),
            )
        } else {
            if (darkInk) rasterDarkInkLuminance else rasterLightInkLuminance
        }
        // Support is unneeded only when the ink is safe on the blob colour and, for an uncovered
        // glyph, also on the bare background.
        return !(
            audioBlobInkNeedsSupportSafe(inkLuminance, readoutLayerOpacity, readoutBackground, blob, darkInk) &&
                (coversAnimatedGlyph ||
                    audioBlobInkNeedsSupportSafe(
                        inkLuminance, readoutLayerOpacity, readoutBackground, readoutBackground, darkInk,
                    ))
            )
    }

    /**
     * Turns the eased values into renderer inputs: amplitude is shaped by a Hermite curve, reduced
     * by silence and scaled by life and presence.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val visualAmplitude = currentActivity.coerceIn(0f, 1f)
        // Activity 0.5 gives (3 - 1) × 0.25 = 0.5, and activity 1 gives 1.
        val valueNoise = (BlobValueNoiseHermiteWeight - BlobValueNoiseHermiteRate * visualAmplitude) *
            (visualAmplitude * visualAmplitude)
        // Full silence keeps only 8% of the wave energy.
        val currentAmplitude = (1f - currentSilence.coerceIn(0f, 1f) * SilenceEnergyReduction) * valueNoise
        renderer.draw(
            canvas = canvas,
            width = width,
            height = height,
            time = shaderTimeSeconds,
            activity = currentActivity,
            amplitude = currentAmplitude * currentLife * currentPresence,
            bands = currentBands,
            colorLife = currentLife,
            presence = currentPresence,
            silence = currentSilence,
        )
    }

    /**
     * When frames should not run, the stopped state is settled directly so the view is correct
     * without waiting for a frame.
     */
    internal fun ensureAnimationState(deferActiveRedraw: Boolean = false) {
        if (motionDurationScale() == 0f) {
            stopFrames()
            snapPresentationToTargets()
            return
        }
        if (shouldAnimate()) {
            postNextFrame(immediate = true)
            return
        }
        stopFrames()
        // A hidden view resets to the idle look while keeping silence and presence at their
        // targets.
        if (!renderingVisible) {
            currentSilence = targetSilence
            currentActivity = 0f
            currentBands.fill(0f)
            currentLife = BlobInactiveLife
            currentPresence = targetPresence
        } else if (!active || saving) {
            currentSilence = 0f
            currentActivity = 0f
            currentBands.fill(0f)
            currentLife = targetLife
            currentPresence = targetPresence
        }
        // deferActiveRedraw skips the redraw only for a visible, playing blob.
        if (deferActiveRedraw && renderingVisible && active && !saving) return
        invalidate()
        publishReadoutAppearance()
    }

    /**
     * Copies every target into its current value, invalidating only if something moved and
     * publishing only if a readout input moved.
     */
    private fun snapPresentationToTargets() {
        val nextActivity = if (renderingVisible) targetActivity else 0f
        val nextLife = if (renderingVisible) targetLife else BlobInactiveLife
        val nextSilence = targetSilence
        val nextPresence = targetPresence
        val transitionChanged = currentLife != nextLife ||
            currentSilence != nextSilence ||
            currentPresence != nextPresence
        var dirty = currentActivity != nextActivity || transitionChanged
        currentActivity = nextActivity
        currentLife = nextLife
        currentSilence = nextSilence
        currentPresence = nextPresence
        for (index in currentBands.indices) {
            val nextBand = if (renderingVisible) targetBands[index] else 0f
            if (currentBands[index] != nextBand) dirty = true
            currentBands[index] = nextBand
        }
        if (dirty) invalidate()
        if (transitionChanged) publishReadoutAppearance()
    }

    /**
     * immediate posts for the next frame; otherwise a settled, quiet blob waits
     * IdleFrameDelayMillis.
     */
    internal fun postNextFrame(immediate: Boolean) {
        if (motionDurationScale() == 0f) {
            // With instantaneous animations no frame delta could move the
            // visuals, so the presentation jumps to its targets.
            stopFrames()
            snapPresentationToTargets()
            return
        }
        if (framePosted) return
        if (!shouldAnimate()) {
            // Preserve the phase while paused, but drop the wall-clock anchor.
            lastFrameNanos = 0L
            return
        }
        framePosted = true
        // Audio counts as present if either activity value is above 0.018 or a signal arrived
        // within the hold window.
        val audible = currentActivity > AudibleActivityEpsilon ||
            targetActivity > AudibleActivityEpsilon ||
            hasRecentAudioSignal()
        val lifeAnimating = abs(currentLife - targetLife) > LifeAnimationEpsilon
        if (
            !immediate && !lifeAnimating &&
            !(abs(currentSilence - targetSilence) > SilenceAnimationEpsilon) &&
            currentPresence == targetPresence && !audible
        ) {
            // Quiet tails advance at a reduced frame rate.
            choreographer.postFrameCallbackDelayed(frameCallback, IdleFrameDelayMillis)
            return
        }
        choreographer.postFrameCallback(frameCallback)
    }

    /**
     * Cancels any pending callback and drops the time anchor; shaderTimeSeconds is kept, so motion
     * resumes where it stopped.
     */
    private fun stopFrames() {
        if (framePosted) {
            choreographer.removeFrameCallback(frameCallback)
            framePosted = false
        }
        lastFrameNanos = 0L
    }

    /**
     * Frames run only when the view is visible, attached, shown, focused and enabled, and
     * something is still moving or audio is recent.
     */
    private fun shouldAnimate(): Boolean {
        val shouldLifecycleAnimate = renderingVisible && isAttachedToWindow && isShown &&
            hasWindowFocus() && enabledState
        return shouldLifecycleAnimate && (
            hasRecentAudioSignal() || targetActivity > BandAnimationEpsilon ||
                currentActivity > ActiveActivityEpsilon &&
                abs(currentActivity - targetActivity) > IdleActivityEpsilon ||
                abs(currentSilence - targetSilence) > SilenceAnimationEpsilon ||
                currentPresence != targetPresence ||
                abs(currentLife - targetLife) > LifeAnimationEpsilon
            )
    }

    /**
     * True for 480 ms after the last signal, and only while active.
     */
    internal fun hasRecentAudioSignal(): Boolean = active && lastAudioSignalNanos != 0L &&
        System.nanoTime() - lastAudioSignalNanos <= AudioSignalHoldNanos

    /**
     * Silence targets 1 only while playing, not saving and suppressed; presence targets 1 while
     * playing and not saving.
     */
    private val targetSilence: Float get() = if (active && !saving && silenceSuppressed) 1f else 0f
    private val targetPresence: Float get() = if (active && !saving) 1f else 0f

    /**
     * Returns 0 when the system has animators turned off, and 1 when the setting is unreadable,
     * negative or not finite.
     */
    private fun motionDurationScale(): Float {
        if (!ValueAnimator.areAnimatorsEnabled()) return 0f
        if (scaleReadDenied) return 1f
        val scale = try {
            durationScale()
        } catch (e: SecurityException) {
            // The setting could not be read; fall back to the default scale
            // until the state changes.
            scaleReadDenied = true
            1f
        }
        return if (scale.isFinite() && scale >= 0f) scale else 1f
    }

    /**
     * Pushes the eased values into the AGSL uniforms and draws one circle, whose pixels the shader
     * colours and masks to the blob outline.
     */
    private class ShaderRenderer : Renderer {
        private val shader = RuntimeShader(AgslCode)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = this@ShaderRenderer.shader }
        /**
         * NaN never equals any value, so the first draw sends every cached uniform.
         */
        private var lastActivity = Float.NaN
        private var lastLife = Float.NaN
        private var lastActive = Float.NaN
        private var lastSkipSilence = Float.NaN
        private val lastBands = FloatArray(8) { Float.NaN }
        private var primary = 0
        private var tertiary = 0
        private var paused = 0

        override fun resize(width: Int, height: Int) {
            // Uniform names here must match the declarations in AgslCode, since RuntimeShader
            // throws for an unknown uniform.
            shader.setIntUniform("size", width, height)
        }

        override fun setPalette(primary: Int, tertiary: Int, paused: Int): Boolean {
            // Unchanged colours return false, so the caller skips its field and readout updates.
            if (this.primary == primary && this.tertiary == tertiary && this.paused == paused) return false
            this.primary = primary
            this.tertiary = tertiary
            this.paused = paused
            shader.setColorUniform("primary", primary)
            shader.setColorUniform("tertiary", tertiary)
            shader.setColorUniform("paused", paused)
            return true
        }

        override fun setReadoutColorFilter(filter: LightingColorFilter?) {
            paint.colorFilter = filter
        }

        override fun draw(
            canvas: Canvas,
            width: Int,
            height: Int,
            time: Float,
            activity: Float,
            amplitude: Float,
            bands: FloatArray,
            colorLife: Float,
            presence: Float,
            silence: Float,
        ) {
            if (width <= 0 || height <= 0) return
            // Time changes every frame, so time and amplitude share one uniform and are always
            // sent.
            shader.setFloatUniform("timeAmplitude", time, amplitude)
            if (activity != lastActivity) {
                shader.setFloatUniform("activity", activity)
                lastActivity = activity
            }
            if (colorLife != lastLife) {
                shader.setFloatUniform("colorLife", colorLife)
                lastLife = colorLife
            }
            // The shader's active uniform carries presence, and its skipSilence uniform carries
            // the silence level.
            if (presence != lastActive) {
                shader.setFloatUniform("active", presence)
                lastActive = presence
            }
            if (silence != lastSkipSilence) {
                shader.setFloatUniform("skipSilence", silence)
                lastSkipSilence = silence
            }
            // Bands are sent in two groups of four, and each group is sent only when one of its
            // values changed.
            if (bands[0] != lastBands[0] || bands[1] != lastBands[1] ||
                bands[2] != lastBands[2] || bands[3] != lastBands[3]
            ) {
                shader.setFloatUniform("bass0", bands[0], bands[1], bands[2], bands[3])
                for (index in 0..3) lastBands[index] = bands[index]
            }
            if (bands[4] != lastBands[4] || bands[5] != lastBands[5] ||
                bands[6] != lastBands[6] || bands[7] != lastBands[7]
            ) {
                shader.setFloatUniform("treble0", bands[4], bands[5], bands[6], bands[7])
                for (index in 4..7) lastBands[index] = bands[index]
            }

            // The circle of radius 0.495 × the smaller side bounds the drawn area, and the
            // shader's coverage makes the pixels outside the blob transparent.
            canvas.drawCircle(
                width * 0.5f,
                height * 0.5f,
                minOf(width, height) * 0.495f,
                paint,
            )
        }
    }

    /**
     * Builds the same outline as the shader from 40 points and paints it in three layers: the
     * paused colour first, then the lively gradient faded by colour life, then a muted overlay for
     * silence.
     */
    private class FallbackRenderer : Renderer {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val pausedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        private val vertices = 40
        /**
         * Angles start at -π/2, so vertex 0 is at the top, and they step by 2π/40, clockwise on
         * screen; cosines and sines are computed once because the angles never change.
         */
        private val angles = FloatArray(vertices) { index ->
            index / vertices.toFloat() * 6.2831855f - 1.5707964f
        }
        private val cosines = FloatArray(vertices) { index -> cos(angles[index].toDouble()).toFloat() }
        private val sines = FloatArray(vertices) { index -> sin(angles[index].toDouble()).toFloat() }
        /**
         * Vertex buffers reused on every frame.
         */
        private val x = FloatArray(vertices)
        private val y = FloatArray(vertices)
        private var primary = 0
        private var tertiary = 0
        private var paused = 0
        /**
         * -1 forces the gradient shaders to be rebuilt; 0 and 1 record whether they were last
         * built for zero or positive presence.
         */
        private var gradientState = -1
        private val silencePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Depends only on the size, so it survives palette changes and is dropped on resize.
         */
        private var silenceDrainMask: RadialGradient? = null

        override fun resize(width: Int, height: Int) {
            // Gradients depend on the view size and are rebuilt on the next draw.
            gradientState = -1
            silenceDrainMask = null
        }

        override fun setPalette(primary: Int, tertiary: Int, paused: Int): Boolean {
            if (this.primary == primary && this.tertiary == tertiary && this.paused == paused) {
                return false
            }
            this.primary = primary
            this.tertiary = tertiary
            this.paused = paused
            gradientState = -1
            return true
        }

        override fun setReadoutColorFilter(filter: LightingColorFilter?) {
            paint.colorFilter = filter
            pausedPaint.colorFilter = filter
            silencePaint.colorFilter = filter
        }

        override fun draw(
            canvas: Canvas,
            width: Int,
            height: Int,
            time: Float,
            activity: Float,
            amplitude: Float,
            bands: FloatArray,
            colorLife: Float,
            presence: Float,
            silence: Float,
        ) {
            if (width <= 0 || height <= 0) return
            val base = minOf(width, height).toFloat()
            val centerX = width * 0.5f
            val centerY = height * 0.5f
            // Same formula as baseRadiusFraction, using the colour life passed in.
            val baseRadius = ((activity * 0.018f + 0.235f) * colorLife + 0.095f) * base

            // Weighted sums of the low and high bands drive the two wave terms.
            val mid = bands[0] * 0.34f + bands[1] * 0.30f + bands[2] * 0.21f + bands[3] * 0.15f
            val edge = bands[4] * 0.34f + bands[5] * 0.30f + bands[6] * 0.21f + bands[7] * 0.15f

            for (index in 0 until vertices) {
                val angle = angles[index]
                val phase = sin(angle * 3f + time * 0.78f)
                val detail = sin(angle * 7f - time * 0.39f + 1.8f)
                // amplitude already carries life and presence, so zero presence flattens the
                // outline to a circle of baseRadius.
                val radius = ((edge * 0.018f + 0.008f) * detail + (mid * 0.035f + 0.035f) * phase) *
                    amplitude * base + baseRadius
                x[index] = centerX + cosines[index] * radius
                y[index] = centerY + sines[index] * radius
            }

            val path = path
            path.reset()
            // Starting at the midpoint of the first edge and curving through each vertex to the
            // next midpoint gives a smooth closed outline; the modulo wraps index 40 back to
            // vertex 0, so the last curve ends at the start point.
            path.moveTo((x[0] + x[1]) * 0.5f, (y[0] + y[1]) * 0.5f)
            for (index in 1..vertices) {
                val current = index % vertices
                val next = (index + 1) % vertices
                path.quadTo(
                    x[current],
                    y[current],
                    (x[current] + x[next]) * 0.5f,
                    (y[current] + y[next]) * 0.5f,
                )
            }
            path.close()
            // Gradients are rebuilt only when presence crosses zero or the state was reset, not on
            // every frame.
            val paletteState = if (presence == 0f) 0 else 1
            if (gradientState != paletteState) {
                val gradient = if (presence > 0f) LinearGradient(
                    0f,
                    0f,
                    width.toFloat(),
                    height.toFloat(),
                    primary,
                    tertiary,
                    Shader.TileMode.CLAMP,
                ) else null
                if (presence > 0f) {
                    // With DST_IN the muted gradient is kept in proportion to the radial mask's
                    // alpha.
                    silencePaint.shader = ComposeShader(
                        LinearGradient(
                            0f,
                            0f,
                            width.toFloat(),
                            height.toFloat(),
                            silenceBlobMutedColor(primary),
                            silenceBlobMutedColor(tertiary),
                            Shader.TileMode.CLAMP,
                        ),
                        silenceDrainMask ?: RadialGradient(
                            centerX,
                            centerY,
                            base * SilenceDrainMaskRadiusFraction,
                            BlobMotionStops.map(::silenceBlobDrainMaskColor).toIntArray(),
                            BlobMotionStops.toFloatArray(),
                            Shader.TileMode.CLAMP,
                        ).also { silenceDrainMask = it },
                        PorterDuff.Mode.DST_IN,
                    )
                }
                paint.shader = gradient
                // Without a gradient the paint falls back to the flat paused colour.
                paint.color = if (presence > 0f) primary else paused
                gradientState = paletteState
            }
            val pausedInk = paused
            pausedPaint.color = pausedInk
            // The paused colour is drawn underneath, so the lively layer fades in over it as
            // colour life rises.
            canvas.drawPath(path, pausedPaint)
            paint.alpha = (audioBlobColorLife(colorLife, presence) * 255f).toInt()
            canvas.drawPath(path, paint)
            if (presence > 0f && silence > 0f) {
                // Silence 0.5 at full presence gives alpha 127.
                silencePaint.alpha = (
                    silence.coerceIn(0f, 1f) * presence * 255f
                    ).toInt()
                canvas.drawPath(path, silencePaint)
            }
        }
    }

    private companion object {
        /**
         * Thresholds below which an animated value counts as settled.
         */
        private const val IdleActivityEpsilon = 0.003f
        private const val LifeAnimationEpsilon = 0.006f
        private const val SilenceAnimationEpsilon = 0.002f
        private const val BandAnimationEpsilon = 0.006f
        private const val ActiveActivityEpsilon = BandAnimationEpsilon / 2f
        private const val AudibleActivityEpsilon = 0.018f
        /**
         * About 30 frames a second for quiet tails.
         */
        private const val IdleFrameDelayMillis = 33L
        /**
         * Resting life targets; 0.38 gives a base radius of about 0.184 of the smaller side.
         */
        private const val BlobInactiveLife = 0.38f
        private const val BlobDisabledLife = 0.36f
        private const val SilenceEnergyReduction = 0.92f
        // Hermite amplitude weighting: w(a) = 3a^2 - 2a^3, monotonic on [0, 1].
        private const val BlobValueNoiseHermiteWeight = 3f
        private const val BlobValueNoiseHermiteRate = 2f
        /**
         * Rates passed to advanceBlobTransition for the silence and presence fades.
         */
        private const val SilenceRiseRate = 0.32f
        private const val SilenceFallRate = 0.10f
        private const val BlobPresenceRiseRate = 0.18f
        private const val BlobPresenceFallRate = 0.12f
        /**
         * 480 ms.
         */
        private const val AudioSignalHoldNanos = 480_000_000L
        /**
         * Fractions of the smaller view side used in the readout coverage test.
         */
        private const val BlobIdleHaloFraction = 0.079f
        private const val ReadoutClearanceFraction = 0.012f
        /**
         * Radius of the silence drain mask as a fraction of the smaller side; BlobMotionStops
         * gives its colour stop positions.
         */
        private const val SilenceDrainMaskRadiusFraction = 0.33f
        private val BlobMotionStops = listOf(0f, 0.175f, 0.35f, 0.525f, 0.7f, 1f)
        /**
         * Opaque inks blended with the background when the readout layer is translucent.
         */
        private val DarkInk = 0xFF010101.toInt()
        private val LightInk = 0xFFFEFEFE.toInt()
    }
}

/**
 * For each pixel, the shader recomputes the outline radius at that pixel's angle and fades
 * coverage over two pixels around it. It colours the pixel by a diagonal primary-to-tertiary blend
 * mixed from the paused colour by colorLife × active, then pulls it toward its Rec. 709 luma gray
 * by skipSilence. The result is multiplied by coverage, alpha included, which gives premultiplied
 * output.
 */
private val AgslCode = """
uniform int2 size;
uniform float2 timeAmplitude;
uniform float activity;
uniform float colorLife;
uniform float active;
uniform float skipSilence;
uniform float4 bass0;
uniform float4 treble0;
layout(color) uniform half4 primary;
layout(color) uniform half4 tertiary;
layout(color) uniform half4 paused;

half4 main(float2 coordinate) {
    float time = timeAmplitude.x;
    float amplitude = timeAmplitude.y;
    float2 bounds = float2(size);
    float base = min(bounds.x, bounds.y);
    float2 offset = coordinate - bounds * 0.5;
    float angle = atan(offset.y, offset.x);

    // Same band weighting and wave terms as the path-based renderer.
    float lows = dot(bass0, float4(0.34, 0.30, 0.21, 0.15));
    float highs = dot(treble0, float4(0.34, 0.30, 0.21, 0.15));
    float baseRadius = ((activity * 0.018 + 0.235) * colorLife + 0.095) * base;
    float wave = (0.035 + lows * 0.035) * sin(angle * 3.0 + time * 0.78) +
                 (0.008 + highs * 0.018) * sin(angle * 7.0 - time * 0.39 + 1.8);
    float radius = baseRadius + wave * amplitude * base;

    // One pixel of antialiasing around the outline.
    float coverage = 1.0 - smoothstep(radius - 1.0, radius + 1.0, length(offset));

    float blend = clamp((coordinate.x + coordinate.y) / (bounds.x + bounds.y), 0.0, 1.0);
    half3 lively = mix(primary.rgb, tertiary.rgb, half(blend));
    half3 color = mix(paused.rgb, lively, half(clamp(colorLife * active, 0.0, 1.0)));
    half gray = dot(color, half3(0.2126, 0.7152, 0.0722));
    color = mix(color, half3(gray), half(clamp(skipSilence, 0.0, 1.0) * active));
    return half4(color, 1.0) * half(coverage);
}
""".trimIndent()
