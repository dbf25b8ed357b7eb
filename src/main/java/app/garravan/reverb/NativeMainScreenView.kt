/*
 * Drives the main playback screen by tying together the playback controller, the header and player
 * child views, a snapshot of the recording library, and caches of waveforms and durations keyed by
 * each recording's absolute path. Displayed state is derived in a chain: routeRoot and settings
 * give the selected recording, that feeds playerState, and both feed playerRouteState. Pointer
 * events go to a FullscreenMaterialInputState, which reads its inputs from provider lambdas that
 * may still be null. ShellLayout wraps the Android view tree as hit-test layouts, reusing one
 * wrapper per View instance. The library loads in two phases, the known list first and then a full
 * refresh, and a phase's result is dropped when a newer generation has started.
 */
package app.garravan.reverb

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import garravan.ui.unit.Density
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.NativeClickPhaseNode
import garravan.ui.input.phase.NativePointerLayerShape
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.reverb.AboutInputGeometry

@SuppressLint("SetTextI18n")
internal class NativeMainScreenView(
    private val context: Context,
    private val contentRoot: ViewGroup,
    private val controller: NativePlaybackController,
    private val colors: ReverbTokens,
    private val backgroundWave: BackgroundWave,
    private val density: Density,
    private val renderContext: NativeRenderContext,
    private val onHostInputAction: (NativeRootInputRequest) -> Unit,
    private val onRequestRender: () -> Unit,
    private val onInvalidateRoot: () -> Unit,
) {
    /**
     * Bound to the main looper so that work posted by background callbacks, such as
     * waveformLoadListener, runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This is the inverse of the build flag, which also sets requestMissWithoutValue on
     * waveformCache.
     */
    private val alwaysOnTransitionsEnabled = !BuildConfig.ENABLE_STUTTERING_TRANSITIONS

    // Renderer resources.
    private val mainMorphGraphs = HashMap<String, MorphGraphResource>()
    private val mainMorphViews = HashSet<MorphPlayerView>()
    /**
     * The contour is built once, when the view is constructed, and is reused for every draw.
     */
    private val smoothRingContour = DrawingCache.contour(SmoothRingGeometry, CircleSegments)
    /**
     * The getter reads renderContext on every access, so it always returns the current insets and
     * never a copy taken at construction.
     */
    private val deviceCutoutInsets get() = renderContext.deviceCutoutInsets

    private var routeRoot: AndroidResourceLayout? = null
    private var tabReferenceSource: AndroidListenerToken? = null
    /**
     * This is Compose state and one of playerState's dependencies, so assigning it recomputes the
     * player content.
     */
    private var totalRecordings by mutableStateOf(0)
    private val settings = SettingsController()
    private var waveformGeneration = 0
    private var androidSystemBars: AndroidResourceToken = AndroidResourceToken(false, false, true)
    private var keepLandscapeForPlayback: Boolean = false
    private var tabReferenceLayoutToken: String = ""
    private val waveformCache = LazyPainterCache(
        requestMissWithoutValue = BuildConfig.ENABLE_STUTTERING_TRANSITIONS,
    )
    private val waveformLoadScheduler = AndroidProgressiveWaveformLoadScheduler(scope, DecodeWaveform)
    private var prioritizedWaveformPaths = emptyList<String>()
    /**
     * All of these maps are keyed by the file's absolute path, which is the same key playerState
     * uses to look up the selected recording's waveform and duration.
     */
    private val waveformsByPath = HashMap<String, Path>()
    private val durationsByPath = HashMap<String, Double>()
    private val waveformRequestTokensByPath = HashMap<String, Long>()
    private val waveformFailuresByPath = HashMap<String, RecordingWaveformFailure>()
    private val durationRequestTokensByPath = HashMap<String, Long>()
    private val selectionRequestTokensByPath = HashMap<String, Long>()
    private var directorySignature: RecordingDirectorySignature? = null
    private var directorySignatureRequestToken: Long? = null
    private var directorySignatureRefreshAfterRequest = false
    private var successfulWaveformRequest: AndroidProgressiveWaveformRequest? = null

    // Posts the waveform refresh onto the main thread.
    private val waveformLoadListener = {
        mainHandler.post { waveformLoadScheduler.refreshIfSuccessful() }
        Unit
    }
    /**
     * Recomputed whenever routeRoot or settings change, and passes on whether audio info is shown.
     */
    private val selectedRecording by route(routeRoot, settings) { layout, currentSettings ->
        RecordingRepository.observeSelectedRecording(layout, currentSettings.showAudioinfo)
    }
    /**
     * Stays Hidden until routeRoot is set, and routeRoot starts out null, so nothing is shown
     * before a layout exists.
     */
    private val playerState by play(
        deps = listOf(routeRoot, settings, tabReferenceSource, totalRecordings, selectedRecording),
        initialValue = PlayerContentState.Hidden,
    ) { layout, currentSettings, reference, count, selected ->
        if (layout == null) {
            // Emits Hidden once, as a single-value flow, so both branches return a flow.
            flowOf(PlayerContentState.Hidden)
        } else {
            // The waveform and the duration are null until an entry for the selected path exists
            // in their maps.
            playerContentState(
                routeLayout = layout,
                tabLayoutReferenceEpochMillis = reference,
                showTabArcs = currentSettings.showTabs,
                showAudioinfo = currentSettings.showAudioinfo,
                counterTransition = currentSettings.transitions.contains(GreatCounterEffect),
                routeDescriptor = selected,
                waveform = selected?.let { waveformsByPath[it.file.absolutePath] },
                durationSeconds = selected?.let { durationsByPath[it.file.absolutePath] },
                totalRecordings = count,
            )
        }
    }
    /**
     * Starts as null and is rebuilt from selectedRecording, playerState and routeRoot into a
     * single PlayerRouteState.
     */
    private val playerRouteState by slot<PlayerRouteState?>(
        dependencies = listOf(selectedRecording, playerState, routeRoot),
        initialIdentity = null,
    ) { current ->
        target(selectedRecording, playerState, routeRoot)
            .mapNullable { selected, player, layout ->
                PlayerRouteState(selected, player, layout)
            }
            .value
    }
    /**
     * Closes the library before it schedules the thumbnail cooldown.
     */
    fun onCleared() {
        closeLibrary()
        scheduleThumbnailCooldown()
    }

    private var data: RecordingData? = null
    private var semanticsToggle: (() -> Boolean)? = null
    private var semanticsDeviceClass: (() -> ReverbDeviceClass)? = null

    /**
     * While a provider is null, pointer receives an empty list instead of failing.
     */
    private var totalInputs: (() -> List<ReverbTotalClickInput>)? = null
    private var contextInputs: (() -> List<ReverbContextSection>)? = null

    /**
     * The lambdas read the providers on every call, so assigning totalInputs or contextInputs
     * later takes effect without rebuilding this state.
     */
    private val pointer = FullscreenMaterialInputState(
        contextSections = { contextInputs?.invoke() ?: emptyList() },
        totalInputs = { totalInputs?.invoke() ?: emptyList() },
    )
    private val holdFeedback = HoldFeedbackController()
    /**
     * A receiver lambda on PointerResult that hands each event to pointer.
     */
    val reverbPointerInput = fun PointerResult.() {
        pointer.handleEvent(event)
    }

    private val headerView = NativePlaybackHeaderView(controller, colors, ::openAudioPlayerTab)
    private val playerView = NativePlaybackPlayerView(
        controller = controller,
        colors = colors,
        backgroundWave = backgroundWave,
        onPickFolder = {
            settings.offerDirectoryPicker { allow ->
                when (allow) {
                    is DirectoryPickerOffer.Ready -> onHostInputAction.pickReverbDirectory(allow.launch)
                    // When no picker can be offered, the host is asked to open the app settings
                    // instead.
                    DirectoryPickerOffer.Hidden -> onHostInputAction(NativeRootInputRequest.OpenAppSettings())
                }
            }
        },
        onRequestMainRender = onRequestRender,
        onInvalidateRoot = onInvalidateRoot,
    )

    // Builds the hit geometry of a material button; passed on as a function reference.
    fun materialButtonHit(
        view: View,
        buttons: List<*>,
        onClick: () -> Unit,
        onHit: (Any?) -> Unit,
    ) = AboutInputGeometry.Hit(buttons, view, this, onClick, onHit)

    /**
     * Presents one Android View as a node in the native pointer hit-test tree.
     */
    private inner class ShellLayout(private val view: View) : NativeViewPointerHitLayout {
        // Evaluated once, at construction. Only views that implement NativeClickPhaseHost get a
        // node, and its transform passes local coordinates through unchanged.
        override val nodes: List<NativeClickPhaseNode<*>> =
            (view as? NativeClickPhaseHost)?.let { host ->
                listOf(
                    NativeClickPhaseNode(
                        view,
                        host.nativeClickEndpoint,
                        { local, _ -> local },
                    )
                )
            } ?: emptyList()

        // INVISIBLE or GONE views, and views that are detached, report as not placed.
        override val placed: Boolean get() = view.isAttachedToWindow && view.visibility == View.VISIBLE

        override val size: Size get() = Size(view.width.toFloat(), view.height.toFloat())

        // Children are listed from the last index down to 0, so the view drawn on top is tested
        // first. Wrappers come from shellLayouts, so every query returns the same ShellLayout for
        // a given View, and a view that is not a ViewGroup has no children.
        override val childrenInHitOrder: List<NativeViewPointerHitLayout>
            get() = (view as? ViewGroup)?.let { group ->
                (group.childCount - 1 downTo 0).map { index ->
                    shellLayouts.getOrPut(group.getChildAt(index)) { ShellLayout(group.getChildAt(index)) }
                }
            }.orEmpty()

        override fun screenToLocal(screen: Offset): Offset =
            pointer.windowCoordinates.coordinates(view).local(screen)

        // The minimum touch target is a 48 dp square, converted to pixels.
        override val minimumTouchTarget: Size
            get() = Size(dpFloat(48), dpFloat(48))

        // A view that does not implement NativePointerLayerShape accepts every point.
        override fun withinLayerBounds(point: Offset): Boolean =
            (view as? NativePointerLayerShape)?.containsPointerLayer(point.x, point.y) ?: true
    }

    private val libraryRefreshScheduler = AndroidLibraryRefreshScheduler(::refreshLibrarySnapshot)
    /**
     * Keys are compared by reference, so two distinct views never share a wrapper even if
     * View.equals would match them.
     */
    private val shellLayouts = IdentityHashMap<View, ShellLayout>()
    private val baseShellLayout = ShellLayout(contentRoot)
    private var librarySnapshot: RecordingSnapshot? = null
    private val height get() = contentRoot.height
    private var libraryRefreshGeneration = 0

    /**
     * Each phase checks its generation after its await. For example, if generation 3 is launched
     * and the counter reaches 4 before listKnown returns, neither the cached result nor the
     * refreshed one is stored.
     */
    private fun refreshLibrarySnapshot(generation: Int) {
        libraryRefreshGeneration = generation
        scope.launch {
            try {
                // The cached list is shown first so that a snapshot appears before the slower full
                // refresh finishes.
                val cached = RecordingRepository.listKnown(context.applicationContext)
                if (generation != libraryRefreshGeneration) return@launch
                librarySnapshot = librarySnapshotWithoutWaveformTrust(cached)
                requestRender()
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops. Any other failure is
                // swallowed, so the second phase runs even if the first one fails.
                throw throwable
            } catch (_: Exception) {
            }
            try {
                // A successful refresh replaces the cached snapshot from the first phase.
                val refreshed = RecordingRepository.refresh(context.applicationContext)
                if (generation == libraryRefreshGeneration) {
                    librarySnapshot = librarySnapshotWithoutWaveformTrust(refreshed)
                    requestRender()
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (_: Exception) {
            }
        }
    }
    private val width get() = contentRoot.width
}
