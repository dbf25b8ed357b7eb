/*
 * Hit-tests pointer input over the onboarding view tree, wires text accessibility into a view
 * group, and consumes audio chunks while publishing save progress; the constructor used decides
 * which of these an instance can do. Its fields are untyped, and each role casts them back to what
 * its constructor stored, so any call outside that role fails with a ClassCastException. For hit
 * testing, Layout wraps a view and walks its children topmost first, resolving input nodes, size,
 * local coordinates and touch bounds. Click and Android interop nodes are cached per View and
 * closed by retireRemovedClicks once their view leaves the root. The root must be assigned before
 * any geometry or node lookup, because getRoot throws while it is null.
 */
package app.garravan.reverb

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import garravan.ui.common.SlotHolder4
import app.garravan.reverb.nativeui.NativePageTextAccessibilityOwner
import app.garravan.reverb.nativeui.NativeSettingsPointerBinding
import app.garravan.reverb.nativeui.NativeSettingsScreenContent
import app.garravan.reverb.nativeui.`NativeWindowTextAccessibilityOwner$$ExternalSyntheticLambda2` as WindowTextClipPolicy
import app.garravan.reverb.nativeui.OnboardingPageContentView
import app.garravan.reverb.nativeui.SettingsSilenceView
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import garravan.ui.components.NativeExpansionView
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeMenuPointerBinding
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import garravan.ui.graphics.roundedGroupContains
import garravan.ui.input.NativeAndroidInteropHost
import garravan.ui.input.phase.NativeAndroidInteropNode
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.NativeClickPhaseNode
import garravan.ui.input.phase.NativeInputNode
import garravan.ui.input.phase.NativePointerLayerShape
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.settings.ReverbAudioChoices
import garravan.ui.reverb.settings.ReverbOutputCompressionView
import garravan.ui.scroll.NativeVerticalViewport
import garravan.ui.text.view.NativeTextSemanticsClipPolicy
import garravan.ui.text.view.NativeTextSemanticsTransformPolicy
import garravan.ui.text.view.PlainTextAccessibilityWindowScope
import garravan.ui.unit.DensityWithConverter
import garravan.ui.unit.dp

/**
 * Serves as a PersistentAudioChunkStore consumer only when built with the writer constructor; the
 * other constructors leave consume unusable.
 */
class OnboardingPointerGeometry : PersistentAudioChunkStore.Consumer {
    /**
     * Holds the ReverbEnvironment, the ViewGroup, or the before-write callback, depending on the
     * constructor.
     */
    @JvmField
    val environment: Any

    /**
     * Holds the onboarding screen view read by getRoot, the text clip policy, or the audio writer.
     */
    @JvmField
    var root: Any? = null

    /**
     * Holds the window coordinate mapper, the view provider, or the save label.
     */
    @JvmField
    val coordinates: Any?

    @JvmField
    val clicks: Any?

    @JvmField
    val androidLeaves: Any?

    @JvmField
    var rootLayout: Any? = null

    /**
     * Hit-testing constructor; root stays null until assigned, and every lookup through
     * OnboardingPointerRootLookup throws until then.
     */
    constructor(environment: ReverbEnvironment) {
        this.environment = environment
        coordinates = NativeWindowPointerCoordinates(OnboardingPointerRootLookup(this))
        // Identity maps key on the View instance itself, so two views that compare equal still get
        // separate nodes.
        clicks = IdentityHashMap<View, NativeClickPhaseNode>()
        androidLeaves = IdentityHashMap<View, NativeAndroidInteropNode>()
        // Kind 0 Layout over the root view; a non-null rootLayout also makes openScrollEvents
        // throw on this instance.
        rootLayout = Layout(this, OnboardingPointerRootLookup(this))
    }

    /**
     * Text-accessibility constructor, used by bindContent, geometry and openScrollEvents.
     */
    constructor(
        group: ViewGroup,
        clipPolicy: NativeTextSemanticsClipPolicy,
        viewProvider: () -> View,
        transformPolicy: NativeTextSemanticsTransformPolicy,
    ) {
        environment = group
        root = clipPolicy
        coordinates = viewProvider
        clicks = transformPolicy
        androidLeaves = PlainTextAccessibilityWindowScope(group)
    }

    /**
     * Audio-save constructor used by consume; progress is stored in rootLayout and passed on when
     * publishing.
     */
    constructor(
        beforeWrite: () -> Unit,
        writer: RecordingAudioWriter,
        label: String,
        record: Ref.ObjectRef<DurableSaveRecord>,
        request: DurableSaveRequest,
        progress: Ref.LongRef,
    ) {
        environment = beforeWrite
        root = writer
        coordinates = label
        clicks = record
        androidLeaves = request
        rootLayout = progress
    }

    /**
     * Builds the owner from this instance's window scope and a SlotHolder4 built around a clip
     * policy made from group, policy and this. The callbacks go to the owner in the order second,
     * then first.
     */
    fun bindContent(
        group: ViewGroup,
        policy: NativeTextSemanticsClipPolicy,
        first: (View) -> Any?,
        second: (View) -> Any?,
    ): NativePageTextAccessibilityOwner {
        val textOwner = NativePageTextAccessibilityOwner(
            group,
            androidLeaves as PlainTextAccessibilityWindowScope,
            geometry(WindowTextClipPolicy(group, policy, this, 0)),
            second,
            first,
        )
        // Refreshes before returning, so the caller receives an owner that is already populated.
        textOwner.refresh()
        return textOwner
    }

    /**
     * Runs the before-write callback, writes the whole range, then publishes the share of expected
     * bytes written so far. For example, 10 s at 48000 Hz, 2 channels and 2 bytes per sample gives
     * 1,920,000 expected bytes; after 960,000 are written the ratio is 0.5, which publishes 0.5 *
     * 0.55 + 0.1 = 0.375.
     */
    @Suppress("UNCHECKED_CAST")
    override fun consume(bytes: ByteArray, offset: Int, length: Int): Int {
        (environment as () -> Unit).invoke()
        val writer = root as RecordingAudioWriter
        writer.write(bytes, offset, length)
        val record = clicks as Ref.ObjectRef<DurableSaveRecord>
        val durationSeconds = record.element.source.range.durationSeconds
        val request = androidLeaves as DurableSaveRequest
        // Expected total is duration times sample rate times channel count times bytes per sample.
        val expectedBytes = durationSeconds * request.sampleRate * request.channelCount *
            request.sampleFormat.bytesPerSample
        // Writing covers the 10%..65% band of the overall save progress, published at most once
        // per 150 ms like the coordinator's own progress; rootLayout holds the last publish time.
        val lastProgressAt = rootLayout as Ref.LongRef
        val time = SystemClock.elapsedRealtime()
        if (time - lastProgressAt.element >= 150L) {
            lastProgressAt.element = time
            val fraction = (writer.totalSampleBytesWritten / expectedBytes).toFloat().coerceIn(0f, 1f) * 0.55f + 0.1f
            DurableSaveJobs.presentation.publish(record.element.pending(SavePhase.SAVING, fraction), false)
        }
        // Reports the full length as consumed, because the write above takes the whole range.
        return length
    }

    /**
     * Valid only on instances built by the ViewGroup constructor, since every field is cast to
     * that constructor's types.
     */
    @Suppress("UNCHECKED_CAST")
    fun geometry(policy: NativeTextSemanticsClipPolicy): SlotHolder4 =
        SlotHolder4(
            environment as ViewGroup,
            policy,
            coordinates as () -> View,
            clicks as NativeTextSemanticsTransformPolicy,
        )

    /**
     * Mirrors lateinit behaviour: a null root raises UninitializedPropertyAccessException instead
     * of returning null.
     */
    fun getRoot(): NativeOnboardingScreenView =
        root as NativeOnboardingScreenView?
            ?: throw UninitializedPropertyAccessException("lateinit property root has not been initialized")

    /**
     * Allows one scroll-event owner per window, using rootLayout as an identity token. The close
     * callback clears the token only while it is still this owner's, so a late close cannot
     * release a newer owner. If construction throws, the token is released and the exception
     * rethrown.
     */
    fun openScrollEvents(
        scope: CoroutineScope,
        first: () -> Unit,
        second: () -> Unit,
    ): ReverbAudioChoices {
        if (rootLayout == null) {
            // Token marking the current scroll-event owner of this window.
            val token = Any()
            rootLayout = token
            try {
                return ReverbAudioChoices(environment as ViewGroup, scope, first, second) {
                    if (rootLayout === token) {
                        rootLayout = null
                    }
                }
            } catch (e: Throwable) {
                if (rootLayout === token) {
                    rootLayout = null
                }
                throw e
            }
        }
        // Reached whenever rootLayout is already set, and throws IllegalStateException.
        error("This native window already has a scroll-event owner")
    }

    @Suppress("UNCHECKED_CAST")
    fun retireRemovedClicks() {
        val androidLeaves = androidLeaves as IdentityHashMap<View, NativeAndroidInteropNode>
        val clicks = clicks as IdentityHashMap<View, NativeClickPhaseNode>
        // Collects dead keys first and removes them afterwards, so the maps are never changed
        // while their key sets are being iterated.
        val deadClicks = clicks.keys.filter { owner -> !isUnderRoot(owner) }
        // Click nodes are cancelled and interop nodes are closed, so each removed node is shut
        // down as well as dropped.
        deadClicks.forEach { owner -> clicks.remove(owner)?.cancel() }
        val deadAndroid = androidLeaves.keys.filter { owner -> !isUnderRoot(owner) }
        deadAndroid.forEach { owner -> androidLeaves.remove(owner)?.close() }
    }

    /**
     * Walks up the parent chain comparing by reference with the root. It stops with false at the
     * first parent that is not a View, and throws if no root is set.
     */
    private fun isUnderRoot(view: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current === getRoot()) {
                return true
            }
            current = current.parent as? View
        }
        return false
    }

    /**
     * Pointer hit layout for onboarding views (kind 0), the settings screen content (kind 1)
     * and popup menus (kind 2).
     */
    class Layout : NativeViewPointerHitLayout {
        /**
         * Values 0, 1 and 2 select which branch every property below takes.
         */
        @JvmField
        val kind: Int

        /**
         * Owner of the layout: the geometry for kind 0, or the settings or menu binding for kinds
         * 1 and 2.
         */
        @JvmField
        val owner: Any

        /**
         * A view provider for kind 0; for kinds 1 and 2, a one-element list reused as nodes or as
         * children.
         */
        @JvmField
        val source: Any?

        constructor(binding: NativeSettingsPointerBinding) {
            kind = 1
            owner = binding
            source = listOf((binding.content as NativeSettingsScreenContent).gateNode)
        }

        constructor(binding: NativeMenuPointerBinding) {
            kind = 2
            owner = binding
            source = listOf(binding.surfaceLayout)
        }

        /**
         * The provider is called on every access, so the layout always reflects the view it
         * currently returns.
         */
        constructor(geometry: OnboardingPointerGeometry, viewProvider: () -> View) {
            kind = 0
            owner = geometry
            source = viewProvider
        }

        /**
         * Only valid for kind 0, because the other kinds store a list in source.
         */
        @Suppress("UNCHECKED_CAST")
        val view: View
            get() = (source as () -> View).invoke()

        /**
         * Kind 0 lists children from the last index down, so the topmost-drawn child is tested
         * first; three children give indices 2, 1, 0. Each child layout reads its index again at
         * access time, so it sees whichever view holds that slot then.
         */
        @Suppress("UNCHECKED_CAST")
        override val childrenInHitOrder: List<NativeViewPointerHitLayout>
            get() = when (kind) {
                0 -> {
                    val parent = view as? ViewGroup
                    if (parent != null) {
                        val geometry = owner as OnboardingPointerGeometry
                        (parent.childCount - 1 downTo 0).map { index ->
                            Layout(geometry) { parent.getChildAt(index) }
                        }
                    } else {
                        emptyList()
                    }
                }

                1 -> {
                    val binding = owner as NativeSettingsPointerBinding
                    // The binding is refreshed before its children are read, so the list reflects
                    // its current content.
                    binding.refresh()
                    binding.children(binding.content) as List<NativeViewPointerHitLayout>
                }

                else -> source as List<NativeViewPointerHitLayout>
            }

        /**
         * Enforces a 48 dp square minimum touch target in pixels; a density of 2.75 gives 132 by
         * 132.
         */
        override val minimumTouchTarget: Size
            get() = when (kind) {
                0 -> {
                    val density = ((owner as OnboardingPointerGeometry).environment as ReverbEnvironment)
                        .theme.density as DensityWithConverter
                    val target = density.density * 48f
                    Size(target, target)
                }

                1 -> {
                    val binding = owner as NativeSettingsPointerBinding
                    Size(binding.density * 48f, binding.density * 48f)
                }

                else -> {
                    val target = (owner as NativeMenuPointerBinding).density.density * 48f
                    Size(target, target)
                }
            }

        /**
         * Kinds 1 and 2 return fixed results. Kind 0 resolves nodes in this order: blocked pages,
         * page nodes, preview nodes, interop leaf, horizontal viewport, vertical viewport, click
         * host.
         */
        @Suppress("UNCHECKED_CAST")
        override val nodes: List<NativeInputNode>
            get() {
                when (kind) {
                    0 -> Unit
                    1 -> return source as List<NativeInputNode>
                    else -> return emptyList()
                }
                val root = (owner as OnboardingPointerGeometry).getRoot()
                val view = view
                // The node caches used are the root's own pointer geometry, not necessarily this
                // layout's owner.
                val pointer = root.pointer
                // Any page-content ancestor below the root that refuses pointer input blocks every
                // node. The root itself is never checked, because takeWhile stops before reaching
                // it.
                if (
                    generateSequence(view) { node -> node.parent as? View }
                        .takeWhile { node -> node !== root }
                        .any { node -> node is OnboardingPageContentView && !node.acceptsPointerInput }
                ) {
                    return emptyList()
                }
                // Returns the first page whose node list for this view is non-empty; empty lists
                // fall through.
                root.pages.firstNotNullOfOrNull { page ->
                    page.pointerNodes(view)?.takeIf { it.isNotEmpty() }
                }?.let { nodes -> return nodes }
                root.preview?.pointerNodes(view)?.let { nodes ->
                    if (nodes.isNotEmpty()) return nodes
                }
                // Creates at most one interop node per view and reuses it from the cache. The
                // parent must be a NativeAndroidInteropHost, and the handler always answers false.
                if (view is SilenceCurveView) {
                    val androidLeaves = pointer.androidLeaves as IdentityHashMap<View, NativeAndroidInteropNode>
                    val node = androidLeaves.getOrPut(view) {
                        NativeAndroidInteropNode(
                            view,
                            (view.parent as NativeAndroidInteropHost).nativeInteropRequests,
                        ) { _: Any? -> false }
                    }
                    return listOf(node)
                }
                if (view === root.viewport) {
                    return root.horizontal.nodes
                }
                if (view is NativeVerticalViewport) {
                    // A vertical viewport that has no entry in root.vertical yields no nodes.
                    @Suppress("UNCHECKED_CAST")
                    return root.vertical[view]?.nodes as List<NativeInputNode>? ?: return emptyList()
                }
                if (view is NativeClickPhaseHost) {
                    val endpoint = view.nativeClickEndpoint
                    val clicks = pointer.clicks as IdentityHashMap<View, NativeClickPhaseNode>
                    // Created once per view; the node is given a lambda that reads root.isShowing.
                    val node = clicks.getOrPut(view) {
                        NativeClickPhaseNode(view, endpoint) { _: Any? -> root.isShown }
                    }
                    return listOf(node)
                }
                return emptyList()
            }

        /**
         * Kind 1 also requires an open binding and laid-out content; kind 2 only needs an attached
         * menu root.
         */
        override val placed: Boolean
            get() = when (kind) {
                0 -> view.isAttachedToWindow && view.visibility == View.VISIBLE
                1 -> {
                    val binding = owner as NativeSettingsPointerBinding
                    val content = binding.content
                    !binding.closed && content.isAttachedToWindow && content.isLaidOut &&
                        content.visibility == View.VISIBLE
                }

                else -> {
                    val root = (owner as NativeMenuPointerBinding).root
                    root != null && root.isAttachedToWindow
                }
            }

        /**
         * A menu with no root reports a size of 0 by 0.
         */
        override val size: Size
            get() = when (kind) {
                0 -> Size(view.width.toFloat(), view.height.toFloat())
                1 -> {
                    val content = (owner as NativeSettingsPointerBinding).content
                    Size(content.width.toFloat(), content.height.toFloat())
                }

                else -> {
                    val binding = owner as NativeMenuPointerBinding
                    Size(
                        binding.root?.width?.toFloat() ?: 0f,
                        binding.root?.height?.toFloat() ?: 0f,
                    )
                }
            }

        override fun screenToLocal(position: Offset): Offset =
            when (kind) {
                0 -> ((owner as OnboardingPointerGeometry).coordinates as NativeWindowPointerCoordinates)
                    .coordinates(view).local(position)

                1 -> {
                    val binding = owner as NativeSettingsPointerBinding
                    (binding.geometry as NativeWindowPointerCoordinates)
                        .coordinates(binding.content).local(position)
                }

                else -> {
                    val binding = owner as NativeMenuPointerBinding
                    // Throws IllegalStateException if the menu root is null.
                    binding.geometry.coordinates(checkNotNull(binding.root)).local(position)
                }
            }

        /**
         * Kinds 1 and 2 accept every point; kind 0 picks a shape test from the view's type, in the
         * order below.
         */
        override fun withinLayerBounds(local: Offset): Boolean {
            if (kind != 0) {
                return true
            }
            val view = this.view
            val width = view.width.toFloat()
            val height = view.height.toFloat()
            val geometry = owner as OnboardingPointerGeometry
            val density = (geometry.environment as ReverbEnvironment).theme.density as DensityWithConverter
            when {
                view === geometry.getRoot().viewport -> {
                    // Gives the horizontal viewport 30 dp of vertical slop; at a density of 2 that
                    // is 60 px, so y from -60 to height + 60 is accepted.
                    val inset = with(density) { 30.dp.roundToPx() }.toFloat()
                    return local.x >= 0f && local.x < width &&
                        local.y >= -inset && local.y < height + inset
                }

                view is NativeVerticalViewport -> {
                    // Mirrors the viewport rule on the other axis, giving 30 dp of horizontal
                    // slop.
                    val inset = with(density) { 30.dp.roundToPx() }.toFloat()
                    return local.y >= 0f && local.y < height &&
                        local.x >= -inset && local.x < width + inset
                }

                view is NativeExpansionView ->
                    return local.x >= 0f && local.x < width && local.y >= 0f && local.y < height

                view is NativePointerLayerShape ->
                    return view.containsPointerLayer(local.x, local.y)

                view is NativeGroupLayout ->
                    return view.containsVisualPoint(local.x, local.y)

                // These views skip every shape test and fall through to the final true.
                view is ReverbOutputCompressionView || view is SettingsSilenceView -> Unit

                else -> {
                    // A child of a group layout is tested against a rounded rectangle with a
                    // radius of at most 20 dp.
                    if (view.parent is NativeGroupLayout) {
                        return roundedGroupContains(
                            width = width,
                            height = height,
                            density = density.density,
                            radiusDp = 20f,
                            x = local.x,
                            y = local.y,
                        )
                    }
                    val root = geometry.getRoot()
                    if (view is NativeClickPhaseHost && view.parent === root.footer) {
                        // Caps the radius at half the shorter side, in dp, which makes a pill
                        // shape. A 200 by 96 px host at a density of 2 gets 96 / 4 = 24 dp, or 48
                        // px, which is half its height.
                        val maximumRestingRadius = min(width, height) / (density.density * 2f)
                        return roundedGroupContains(
                            width = width,
                            height = height,
                            density = density.density,
                            radiusDp = maximumRestingRadius,
                            x = local.x,
                            y = local.y,
                        )
                    }
                }
            }
            // Any view not handled above accepts the whole plane.
            return true
        }
    }
}
