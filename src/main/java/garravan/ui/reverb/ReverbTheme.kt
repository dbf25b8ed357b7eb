/*
 * Holds five untyped slots whose meaning is fixed by the constructor that built the instance, and
 * every method casts those slots to the types one particular constructor stores. Each method may
 * therefore be called only on an instance built by its matching constructor. The roles are:
 * animated row paint, typography binding for paragraph views, a one-at-a-time request queue driven
 * through Phase values, a ledger of pending saves and their publication receipts, editor and
 * delete-target state, a keyed value store with observer flows, and key dispatch. The request,
 * ledger and queue methods lock on the instance; the animation, typography and editor methods do
 * not.
 */
package garravan.ui.reverb

import android.content.Context
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.util.Pools.SimplePool
import androidx.core.view.MenuHostHelper
import androidx.emoji2.text.MetadataRepo
import app.garravan.reverb.DurableSavePublicationReceipt
import app.garravan.reverb.PendingSave
import app.garravan.reverb.QuickSettingsTileDeleteTarget
import app.garravan.reverb.QuickSettingsTileEditorTarget
import app.garravan.reverb.RecordingDeletionConsentState.Phase
import app.garravan.reverb.`RecordingFilesKt$$ExternalSyntheticLambda17`
import app.garravan.reverb.SavePhase
import garravan.ui.animation.AnimatedValue
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.TweenSpec
import garravan.ui.animation.core.tween
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeRecordingRowPaint
import garravan.ui.components.NativeUiAppearance
import garravan.ui.graphics.Color
import garravan.ui.graphics.Matrix
import garravan.ui.reverb.home.`HomeClickable$$ExternalSyntheticLambda1`
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import garravan.ui.common.MergedLambda0

/**
 * Shared holder whose five slots take a different role depending on the constructor used.
 */
@Suppress("UNCHECKED_CAST")
internal class ReverbTheme {
    /**
     * The first two slots are set once per instance, while the last three are mutable because the
     * request queue, editor and ledger methods reassign them after construction.
     */
    @JvmField val density: Any?
    @JvmField val fontResolver: Any?
    @JvmField var palette: Any? = null
    @JvmField var appearance: Any? = null
    @JvmField var controls: Any? = null

    /**
     * Slots hold, in order, the background, border, disc and icon colours and the content alpha;
     * target and value use the same order.
     */
    constructor(paint: NativeRecordingRowPaint) {
        density = Matrix.libraryColorTween_2YUtA_w(Matrix.Color(paint.background))
        fontResolver = Matrix.libraryColorTween_2YUtA_w(Matrix.Color(paint.border))
        palette = Matrix.libraryColorTween_2YUtA_w(Matrix.Color(paint.disc))
        appearance = Matrix.libraryColorTween_2YUtA_w(Matrix.Color(paint.icon))
        val alpha = paint.contentAlpha
        // Only the alpha gets this explicit spec: it animates over 180 ms with
        // FastOutSlowInEasing.
        val spec: TweenSpec<Float> = tween(180, easing = FastOutSlowInEasing)
        val callback = `HomeClickable$$ExternalSyntheticLambda1`(13)
        controls = AnimatedValue(alpha, FloatToVector, spec, callback)
    }

    constructor(
        density: ReverbAboutContentView,
        fontResolver: View,
        palette: Function<*>,
        appearance: Function<*>,
    ) {
        this.density = density
        this.fontResolver = fontResolver
        this.palette = palette
        this.appearance = appearance
    }

    constructor(
        density: () -> Any?,
        fontResolver: () -> Any?,
        palette: MergedLambda0,
        appearance: (Any?, Any?) -> Any?,
        controls: (Any?) -> Any?,
    ) {
        this.density = density
        this.fontResolver = fontResolver
        this.palette = palette
        this.appearance = appearance
        this.controls = controls
    }

    /**
     * The first slot copies the initial map, so later writes through set never touch the caller's
     * map; the second, third and fourth slots start empty.
     */
    constructor(initial: Map<String, Any?>) {
        density = LinkedHashMap(initial)
        fontResolver = LinkedHashMap<String, Any?>()
        palette = LinkedHashMap<String, Any?>()
        appearance = LinkedHashMap<String, Any?>()
        controls = { bundleOf(*(density as Map<String, Any?>).toList().toTypedArray()) }
    }

    /**
     * The same four objects are also packed into a MetadataRepo kept in controls, in this order:
     * appearance, palette, density and fontResolver.
     */
    constructor(
        density: DensityWithConverter,
        fontResolver: SimplePool<*>?,
        palette: NativeColorScheme,
        appearance: NativeUiAppearance,
    ) {
        this.density = density
        this.fontResolver = fontResolver
        this.palette = palette
        this.appearance = appearance
        val repo = MetadataRepo()
        repo.mMetadataList = appearance
        repo.mEmojiCharArray = palette
        repo.mRootNode = density
        repo.mTypeface = fontResolver
        controls = repo
    }

    /**
     * The editor starts with the given target in the first slot, empty values in the others, and
     * false in appearance, which mutationInProgress reads as a Boolean.
     */
    constructor(target: QuickSettingsTileEditorTarget?) {
        density = Matrix.mutableStateOf(target)
        fontResolver = Matrix.mutableStateOf(null)
        palette = Matrix.mutableStateOf(null)
        appearance = Matrix.mutableStateOf(false)
        controls = Matrix.mutableStateOf(null)
    }

    /**
     * The second slot is a read-only view of the same save flow. The third maps a save id to its
     * receipt, the fourth collects the receipts, and the fifth lists, oldest first, the ids of
     * saves that were removed but kept as suppressed.
     */
    constructor() {
        val saves = MutableStateFlow(emptyList<PendingSave>())
        density = saves
        fontResolver = saves.asStateFlow()
        palette = HashMap<String, DurableSavePublicationReceipt>()
        appearance = HashSet<DurableSavePublicationReceipt>()
        controls = LinkedHashSet<String>()
    }

    /**
     * The given function turns a request into its id string, and the second slot maps ids to
     * requests in insertion order. A null palette means no request is claimed.
     */
    constructor(density: `RecordingFilesKt$$ExternalSyntheticLambda17`) {
        this.density = density
        fontResolver = LinkedHashMap<String, Any?>()
    }

    /**
     * Returns false on an empty queue. Locking keeps the scan from interleaving with removals in
     * complete.
     */
    @Synchronized
    fun anyRequest(predicate: (Any?) -> Boolean): Boolean =
        (fontResolver as LinkedHashMap<String, Any?>).values.any { predicate(it) }

    /**
     * Looks up the role's style in the appearance typography, applies it with the density and the
     * font pool, and then animates the text colour to the scheme's onSurface.
     */
    fun bindParagraph(view: ParagraphView, role: NativeTypographyRole) {
        view.setTypography(
            (appearance as NativeUiAppearance).typography.get(role), density as DensityWithConverter,
            fontResolver as SimplePool<*>?,
        )
        view.animateTextColor((palette as NativeColorScheme).onSurface)
    }

    @Synchronized
    fun claim(): Any? {
        // Only one request can be claimed at a time, so a non-null id returns null. An empty queue
        // also returns null. Otherwise the oldest entry is claimed and left in the map until
        // complete removes it.
        if (palette != null) return null
        val first = (fontResolver as LinkedHashMap<String, Any?>).values.firstOrNull() ?: return null
        palette = (density as `RecordingFilesKt$$ExternalSyntheticLambda17`).invoke(first) as String
        appearance = Phase.PREPARING
        return first
    }

    fun closeEditor() {
        // While a mutation runs, the editor cannot be closed. Otherwise the pending target, the
        // active target and the delete target are all cleared.
        if (mutationInProgress) return
        (density as MenuHostHelper).setValue(null)
        (fontResolver as MenuHostHelper).setValue(null)
        deleting = null
    }

    @Synchronized
    fun complete(id: String): Any? {
        // Any id other than the claimed one returns null and changes nothing. A match clears id,
        // phase and prompt, so the next claim can take the following request.
        if (palette != id) return null
        palette = null
        controls = null
        appearance = null
        return (fontResolver as LinkedHashMap<String, Any?>).remove(id)
    }

    /**
     * Sends a retrying or still-creating request back to PREPARING and drops its prompt, so
     * createRequest may run again for the same id. Every other phase returns false.
     */
    fun continueBatch(id: String): Boolean {
        synchronized(this) {
            if (palette == id) {
                val phase = appearance as Phase?
                if (phase == Phase.RETRYING || phase == Phase.CREATING) {
                    controls = null
                    appearance = Phase.PREPARING
                    return true
                }
            }
            return false
        }
    }

    fun createRequest(id: String, create: () -> Any?): Any? {
        synchronized(this) {
            if (palette != id || appearance != Phase.PREPARING) return null
            // The phase moves to CREATING inside the lock, so a second call for the same id
            // returns null instead of creating twice. create() then runs outside the lock, so a
            // slow call does not block the other locked methods.
            appearance = Phase.CREATING
        }
        return create()
    }

    @Synchronized
    fun finish(prompt: String): Any? {
        // Acts only while the claimed request is awaiting a result for this exact prompt, so a
        // stale prompt is ignored. The request is returned but stays queued until complete.
        if (appearance == Phase.AWAITING_RESULT && controls == prompt) {
            appearance = Phase.RETRYING
            val id = palette as String?
            return if (id != null) (fontResolver as LinkedHashMap<String, Any?>)[id] else null
        }
        return null
    }

    /**
     * The delete target lives in the third slot.
     */
    internal var deleting: QuickSettingsTileDeleteTarget?
        get() = (palette as MenuHostHelper).mMenuProviders as QuickSettingsTileDeleteTarget?
        set(value) {
            (palette as MenuHostHelper).setValue(value)
        }

    /**
     * True while a draft is pending, a target is being edited, a delete is being confirmed, or a
     * mutation runs.
     */
    val editorOpen: Boolean
        get() = (density as MenuHostHelper).mMenuProviders as QuickSettingsTileEditorTarget? != null ||
            target != null || deleting != null || mutationInProgress

    /**
     * True when the active target reports busy or the flag held in appearance is set.
     */
    val mutationInProgress: Boolean
        get() {
            val current = target
            return current != null && current.busy || (appearance as MenuHostHelper).mMenuProviders as Boolean
        }

    /**
     * True while any of the five animations is still moving.
     */
    val running: Boolean
        get() = (density as AnimatedValue<*, *>).running || (fontResolver as AnimatedValue<*, *>).running ||
            (palette as AnimatedValue<*, *>).running || (appearance as AnimatedValue<*, *>).running ||
            (controls as AnimatedValue<*, *>).running

    internal val target: QuickSettingsTileEditorTarget?
        get() = (fontResolver as MenuHostHelper).mMenuProviders as QuickSettingsTileEditorTarget?

    val value: NativeRecordingRowPaint
        get() = NativeRecordingRowPaint(
            Matrix.toArgb_2YUtA_w(((density as AnimatedValue<*, *>).value as Color).value),
            Matrix.toArgb_2YUtA_w(((fontResolver as AnimatedValue<*, *>).value as Color).value),
            Matrix.toArgb_2YUtA_w(((palette as AnimatedValue<*, *>).value as Color).value),
            Matrix.toArgb_2YUtA_w(((appearance as AnimatedValue<*, *>).value as Color).value),
            ((controls as AnimatedValue<*, *>).value as Number).toFloat(),
        )

    /**
     * Drops the id's receipt from both the map and the receipt set; an unknown id is a no-op.
     */
    fun invalidatePublication(id: String) {
        (palette as HashMap<String, DurableSavePublicationReceipt>).remove(id)
            ?.let { (appearance as HashSet<DurableSavePublicationReceipt>).remove(it) }
    }

    /**
     * Builds a new view with the same style, density, font pool and onSurface colour that
     * bindParagraph applies, then sets the text.
     */
    fun paragraph(context: Context, text: String, role: NativeTypographyRole): ParagraphView {
        val view = ParagraphView(
            context, (appearance as NativeUiAppearance).typography.get(role), density as DensityWithConverter,
            fontResolver as SimplePool<*>?, (palette as NativeColorScheme).onSurface,
        )
        view.setText(text)
        return view
    }

    /**
     * Clearing the id from the removal list keeps a republished save from being evicted later. Any
     * older entry with the same id is replaced by an unsuppressed copy, and the list is kept
     * ordered by createdAt. For example, saves a at 1 and b at 3 plus a new c at 2 become a, c, b.
     */
    @Synchronized
    fun publish(save: PendingSave, durable: Boolean): DurableSavePublicationReceipt {
        (controls as LinkedHashSet<String>).remove(save.id)
        invalidatePublication(save.id)
        val receipt = DurableSavePublicationReceipt(save.id, durable)
        (palette as HashMap<String, DurableSavePublicationReceipt>)[save.id] = receipt
        val saves = density as MutableStateFlow<List<PendingSave>>
        saves.value = (saves.value.filterNot { item -> item.id == save.id } + save.copy(suppressed = false))
            .sortedBy(PendingSave::createdAt)
        return receipt
    }

    /**
     * Stores the prompt and moves CREATING to READY. It returns true only when the claimed id
     * matches and creation was under way.
     */
    fun publishPrompt(id: String, prompt: String): Boolean {
        synchronized(this) {
            if (palette != id || appearance != Phase.CREATING) return false
            controls = prompt
            appearance = Phase.READY
        }
        return true
    }

    /**
     * Drops FAILED saves that the authoritative set lacks but hasRealJob confirms. For example,
     * with FAILED saves x and y, authoritative {x} and a real job for y, only y is removed, along
     * with its receipt and any removal-list entry.
     */
    @Synchronized
    fun reconcileAuthoritativeJobs(authoritative: Set<String>, hasRealJob: (String) -> Boolean) {
        val saves = density as MutableStateFlow<List<PendingSave>>
        val obsolete = saves.value
            .filter { it.phase == SavePhase.FAILED && it.id !in authoritative && hasRealJob(it.id) }
            .mapTo(hashSetOf(), PendingSave::id)
        // With nothing obsolete, the flow and the ledgers are left untouched.
        if (obsolete.isEmpty()) return
        obsolete.forEach(::invalidatePublication)
        (controls as LinkedHashSet<String>).removeAll(obsolete)
        saves.value = saves.value.filterNot { save -> save.id in obsolete }
    }

    /**
     * An unpublished save is dropped outright. A published one stays in the list but suppressed,
     * and its id joins the removal list.
     */
    @Synchronized
    fun remove(id: String) {
        invalidatePublication(id)
        val saves = density as MutableStateFlow<List<PendingSave>>
        val save = saves.value.firstOrNull { it.id == id } ?: return
        if (save.publishedRecordingId == null) {
            saves.value = saves.value.filterNot { item -> item.id == id }
            return
        }
        val toRemove = controls as LinkedHashSet<String>
        toRemove.add(id)
        saves.value = saves.value.map { if (it.id == id) it.copy(suppressed = true) else it }
        // The removal list holds at most 128 ids. Adding a 129th evicts the oldest id, its receipt
        // and its save.
        while (toRemove.size > 128) {
            val old = toRemove.first()
            toRemove.remove(old)
            invalidatePublication(old)
            saves.value = saves.value.filterNot { it.id == old }
        }
    }

    /**
     * A pending draft is cleared whenever one exists. It becomes the active target only if no
     * target, delete, controls entry or mutation is open, so a blocked draft is discarded.
     */
    fun restorePendingDraft(restore: Boolean) {
        if (restore) {
            val pending = density as MenuHostHelper
            val pendingTarget = pending.mMenuProviders as QuickSettingsTileEditorTarget?
            if (pendingTarget != null) {
                pending.setValue(null)
                if (target == null && deleting == null &&
                    (controls as MenuHostHelper).mMenuProviders == null && !mutationInProgress
                ) {
                    (fontResolver as MenuHostHelper).setValue(pendingTarget)
                }
            }
        }
    }

    /**
     * Stores the value under the key and pushes it into any flow registered for that key in either
     * observer map. Keys without a flow only update the stored map.
     */
    fun set(value: Any?, key: String) {
        (density as LinkedHashMap<String, Any?>)[key] = value
        (palette as LinkedHashMap<String, MutableStateFlow<Any?>>)[key]?.value = value
        (appearance as LinkedHashMap<String, MutableStateFlow<Any?>>)[key]?.value = value
    }

    /**
     * Invokes the fourth slot twice with the same key code, first with 0 and then with 1.
     */
    fun synthesizedKey(keyCode: Int) {
        val dispatch = appearance as (Any?, Any?) -> Any?
        dispatch.invoke(0, keyCode)
        dispatch.invoke(1, keyCode)
    }

    /**
     * Retargets all five animations by the same fraction, in the slot order the paint constructor
     * uses.
     */
    fun target(paint: NativeRecordingRowPaint, fraction: Float) {
        (density as AnimatedValue<Color, *>).target(Color(Matrix.Color(paint.background)), fraction)
        (fontResolver as AnimatedValue<Color, *>).target(Color(Matrix.Color(paint.border)), fraction)
        (palette as AnimatedValue<Color, *>).target(Color(Matrix.Color(paint.disc)), fraction)
        (appearance as AnimatedValue<Color, *>).target(Color(Matrix.Color(paint.icon)), fraction)
        (controls as AnimatedValue<Float, *>).target(paint.contentAlpha, fraction)
    }
}
