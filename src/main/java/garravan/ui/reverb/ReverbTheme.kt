/*
 * The theme role (density, fontResolver, palette, appearance and controls, typed) and five
 * untyped slots whose meaning is fixed by the constructor that built the instance; every method
 * casts those slots to the types one particular constructor stores. Each method may therefore be
 * called only on an instance built by its matching constructor. The roles are: the theme and
 * typography binding for paragraph views, animated row paint, a one-at-a-time request queue driven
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
import garravan.ui.common.SlotHolder4
import app.garravan.reverb.DurableSavePublicationReceipt
import app.garravan.reverb.PendingSave
import app.garravan.reverb.QuickSettingsTileDeleteTarget
import app.garravan.reverb.QuickSettingsTileEditorTarget
import app.garravan.reverb.`RecordingDeletionConsentState$Phase` as Phase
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
import garravan.ui.runtime.ValueState
import garravan.ui.runtime.mutableStateOf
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
class ReverbTheme {
    /**
     * The theme role, set only by the (density, fontResolver, palette, appearance) constructor and
     * read typed by every user of a theme.
     */
    lateinit var density: DensityWithConverter
    @JvmField var fontResolver: SimplePool<*>? = null
    lateinit var palette: NativeColorScheme
    lateinit var appearance: NativeUiAppearance
    lateinit var controls: SlotHolder4

    /**
     * The untyped slots of every other role. The request queue, editor and ledger methods reassign
     * the last three after construction.
     */
    @JvmField var slot1: Any? = null
    @JvmField var slot2: Any? = null
    @JvmField var slot3: Any? = null
    @JvmField var slot4: Any? = null
    @JvmField var slot5: Any? = null

    /**
     * Slots hold, in order, the background, border, disc and icon colours and the content alpha;
     * target and value use the same order.
     */
    constructor(paint: NativeRecordingRowPaint) {
        slot1 = Matrix.libraryColorTween_2YUtA_w(Matrix.Color(paint.background))
        slot2 = Matrix.libraryColorTween_2YUtA_w(Matrix.Color(paint.border))
        slot3 = Matrix.libraryColorTween_2YUtA_w(Matrix.Color(paint.disc))
        slot4 = Matrix.libraryColorTween_2YUtA_w(Matrix.Color(paint.icon))
        val alpha = paint.contentAlpha
        // Only the alpha gets this explicit spec: it animates over 180 ms with
        // FastOutSlowInEasing.
        val spec: TweenSpec<Float> = tween(180, easing = FastOutSlowInEasing)
        val callback = `HomeClickable$$ExternalSyntheticLambda1`(13)
        slot5 = AnimatedValue(alpha, FloatToVector, spec, callback)
    }

    constructor(
        density: ReverbAboutContentView,
        fontResolver: View,
        palette: Function<*>,
        appearance: Function<*>,
    ) {
        slot1 = density
        slot2 = fontResolver
        slot3 = palette
        slot4 = appearance
    }

    constructor(
        density: () -> Any?,
        fontResolver: () -> Any?,
        palette: MergedLambda0,
        appearance: (Any?, Any?) -> Any?,
        controls: (Any?) -> Any?,
    ) {
        slot1 = density
        slot2 = fontResolver
        slot3 = palette
        slot4 = appearance
        slot5 = controls
    }

    /**
     * The first slot copies the initial map, so later writes through set never touch the caller's
     * map; the second, third and fourth slots start empty.
     */
    constructor(initial: Map<String, Any?>) {
        slot1 = LinkedHashMap(initial)
        slot2 = LinkedHashMap<String, Any?>()
        slot3 = LinkedHashMap<String, Any?>()
        slot4 = LinkedHashMap<String, Any?>()
        slot5 = { bundleOf(*(slot1 as Map<String, Any?>).toList().toTypedArray()) }
    }

    /**
     * The same four objects are also packed into a SlotHolder4 kept in controls, in this order:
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
        val repo = SlotHolder4()
        repo.mMetadataList = appearance
        repo.mEmojiCharArray = palette
        repo.mRootNode = density
        repo.mTypeface = fontResolver
        controls = repo
    }

    /**
     * The editor starts with the given target in the first slot, empty values in the others, and
     * false in the fourth, which mutationInProgress reads as a Boolean.
     */
    constructor(target: QuickSettingsTileEditorTarget?) {
        slot1 = mutableStateOf<Any?>(target)
        slot2 = mutableStateOf<Any?>(null)
        slot3 = mutableStateOf<Any?>(null)
        slot4 = mutableStateOf<Any?>(false)
        slot5 = mutableStateOf<Any?>(null)
    }

    /**
     * The second slot is a read-only view of the same save flow. The third maps a save id to its
     * receipt, the fourth collects the receipts, and the fifth lists, oldest first, the ids of
     * saves that were removed but kept as suppressed.
     */
    constructor() {
        val saves = MutableStateFlow(emptyList<PendingSave>())
        slot1 = saves
        slot2 = saves.asStateFlow()
        slot3 = HashMap<String, DurableSavePublicationReceipt>()
        slot4 = HashSet<DurableSavePublicationReceipt>()
        slot5 = LinkedHashSet<String>()
    }

    /**
     * The given function turns a request into its id string, and the second slot maps ids to
     * requests in insertion order. A null third slot means no request is claimed.
     */
    constructor(density: (Any?) -> String) {
        slot1 = density
        slot2 = LinkedHashMap<String, Any?>()
    }

    /**
     * Returns false on an empty queue. Locking keeps the scan from interleaving with removals in
     * complete.
     */
    @Synchronized
    fun anyRequest(predicate: (Any?) -> Boolean): Boolean =
        (slot2 as LinkedHashMap<String, Any?>).values.any { predicate(it) }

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
        if (slot3 != null) return null
        val first = (slot2 as LinkedHashMap<String, Any?>).values.firstOrNull() ?: return null
        slot3 = (slot1 as (Any?) -> String).invoke(first)
        slot4 = Phase.PREPARING
        return first
    }

    fun closeEditor() {
        // While a mutation runs, the editor cannot be closed. Otherwise the pending target, the
        // active target and the delete target are all cleared.
        if (mutationInProgress) return
        (slot1 as ValueState<Any?>).setValue(null)
        (slot2 as ValueState<Any?>).setValue(null)
        deleting = null
    }

    @Synchronized
    fun complete(id: String): Any? {
        // Any id other than the claimed one returns null and changes nothing. A match clears id,
        // phase and prompt, so the next claim can take the following request.
        if (slot3 != id) return null
        slot3 = null
        slot5 = null
        slot4 = null
        return (slot2 as LinkedHashMap<String, Any?>).remove(id)
    }

    /**
     * Sends a retrying or still-creating request back to PREPARING and drops its prompt, so
     * createRequest may run again for the same id. Every other phase returns false.
     */
    fun continueBatch(id: String): Boolean {
        synchronized(this) {
            if (slot3 == id) {
                val phase = slot4 as Phase?
                if (phase == Phase.RETRYING || phase == Phase.CREATING) {
                    slot5 = null
                    slot4 = Phase.PREPARING
                    return true
                }
            }
            return false
        }
    }

    fun createRequest(id: String, create: () -> Any?): Any? {
        synchronized(this) {
            if (slot3 != id || slot4 != Phase.PREPARING) return null
            // The phase moves to CREATING inside the lock, so a second call for the same id
            // returns null instead of creating twice. create() then runs outside the lock, so a
            // slow call does not block the other locked methods.
            slot4 = Phase.CREATING
        }
        return create()
    }

    @Synchronized
    fun finish(prompt: String): Any? {
        // Acts only while the claimed request is awaiting a result for this exact prompt, so a
        // stale prompt is ignored. The request is returned but stays queued until complete.
        if (slot4 == Phase.AWAITING_RESULT && slot5 == prompt) {
            slot4 = Phase.RETRYING
            val id = slot3 as String?
            return if (id != null) (slot2 as LinkedHashMap<String, Any?>)[id] else null
        }
        return null
    }

    /**
     * The delete target lives in the third slot.
     */
    internal var deleting: QuickSettingsTileDeleteTarget?
        get() = (slot3 as ValueState<Any?>).value as QuickSettingsTileDeleteTarget?
        set(value) {
            (slot3 as ValueState<Any?>).setValue(value)
        }

    /**
     * True while a draft is pending, a target is being edited, a delete is being confirmed, or a
     * mutation runs.
     */
    val editorOpen: Boolean
        get() = (slot1 as ValueState<Any?>).value as QuickSettingsTileEditorTarget? != null ||
            target != null || deleting != null || mutationInProgress

    /**
     * True when the active target reports busy or the flag held in the fourth slot is set.
     */
    val mutationInProgress: Boolean
        get() {
            val current = target
            return current != null && current.busy || (slot4 as ValueState<Any?>).value as Boolean
        }

    /**
     * True while any of the five animations is still moving.
     */
    val running: Boolean
        get() = (slot1 as AnimatedValue<*, *>).running || (slot2 as AnimatedValue<*, *>).running ||
            (slot3 as AnimatedValue<*, *>).running || (slot4 as AnimatedValue<*, *>).running ||
            (slot5 as AnimatedValue<*, *>).running

    internal val target: QuickSettingsTileEditorTarget?
        get() = (slot2 as ValueState<Any?>).value as QuickSettingsTileEditorTarget?

    val value: NativeRecordingRowPaint
        get() = NativeRecordingRowPaint(
            Matrix.toArgb_2YUtA_w(((slot1 as AnimatedValue<*, *>).value as Color).value),
            Matrix.toArgb_2YUtA_w(((slot2 as AnimatedValue<*, *>).value as Color).value),
            Matrix.toArgb_2YUtA_w(((slot3 as AnimatedValue<*, *>).value as Color).value),
            Matrix.toArgb_2YUtA_w(((slot4 as AnimatedValue<*, *>).value as Color).value),
            ((slot5 as AnimatedValue<*, *>).value as Number).toFloat(),
        )

    /**
     * Drops the id's receipt from both the map and the receipt set; an unknown id is a no-op.
     */
    fun invalidatePublication(id: String) {
        (slot3 as HashMap<String, DurableSavePublicationReceipt>).remove(id)
            ?.let { (slot4 as HashSet<DurableSavePublicationReceipt>).remove(it) }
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
        (slot5 as LinkedHashSet<String>).remove(save.id)
        invalidatePublication(save.id)
        val receipt = DurableSavePublicationReceipt(save.id, durable)
        (slot3 as HashMap<String, DurableSavePublicationReceipt>)[save.id] = receipt
        (slot4 as HashSet<DurableSavePublicationReceipt>).add(receipt)
        val saves = slot1 as MutableStateFlow<List<PendingSave>>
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
            if (slot3 != id || slot4 != Phase.CREATING) return false
            slot5 = prompt
            slot4 = Phase.READY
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
        val saves = slot1 as MutableStateFlow<List<PendingSave>>
        val obsolete = saves.value
            .filter { it.phase == SavePhase.FAILED && it.id !in authoritative && hasRealJob(it.id) }
            .mapTo(hashSetOf(), PendingSave::id)
        // With nothing obsolete, the flow and the ledgers are left untouched.
        if (obsolete.isEmpty()) return
        obsolete.forEach(::invalidatePublication)
        (slot5 as LinkedHashSet<String>).removeAll(obsolete)
        saves.value = saves.value.filterNot { save -> save.id in obsolete }
    }

    /**
     * An unpublished save is dropped outright. A published one stays in the list but suppressed,
     * and its id joins the removal list.
     */
    @Synchronized
    fun remove(id: String) {
        invalidatePublication(id)
        val saves = slot1 as MutableStateFlow<List<PendingSave>>
        val save = saves.value.firstOrNull { it.id == id } ?: return
        if (save.publishedRecordingId == null) {
            saves.value = saves.value.filterNot { item -> item.id == id }
            return
        }
        val toRemove = slot5 as LinkedHashSet<String>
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
     * target, delete, fifth-slot entry or mutation is open, so a blocked draft is discarded.
     */
    fun restorePendingDraft(restore: Boolean) {
        if (restore) {
            val pending = slot1 as ValueState<Any?>
            val pendingTarget = pending.value as QuickSettingsTileEditorTarget?
            if (pendingTarget != null) {
                pending.setValue(null)
                if (target == null && deleting == null &&
                    (slot5 as ValueState<Any?>).value == null && !mutationInProgress
                ) {
                    (slot2 as ValueState<Any?>).setValue(pendingTarget)
                }
            }
        }
    }

    /**
     * Stores the value under the key and pushes it into any flow registered for that key in either
     * observer map. Keys without a flow only update the stored map.
     */
    fun set(value: Any?, key: String) {
        (slot1 as LinkedHashMap<String, Any?>)[key] = value
        (slot3 as LinkedHashMap<String, MutableStateFlow<Any?>>)[key]?.value = value
        (slot4 as LinkedHashMap<String, MutableStateFlow<Any?>>)[key]?.value = value
    }

    /**
     * Invokes the fourth slot twice with the same key code, first with 0 and then with 1.
     */
    fun synthesizedKey(keyCode: Int) {
        val dispatch = slot4 as (Any?, Any?) -> Any?
        dispatch.invoke(0, keyCode)
        dispatch.invoke(1, keyCode)
    }

    /**
     * Retargets all five animations by the same fraction, in the slot order the paint constructor
     * uses.
     */
    fun target(paint: NativeRecordingRowPaint, fraction: Float) {
        (slot1 as AnimatedValue<Color, *>).target(Color(Matrix.Color(paint.background)), fraction)
        (slot2 as AnimatedValue<Color, *>).target(Color(Matrix.Color(paint.border)), fraction)
        (slot3 as AnimatedValue<Color, *>).target(Color(Matrix.Color(paint.disc)), fraction)
        (slot4 as AnimatedValue<Color, *>).target(Color(Matrix.Color(paint.icon)), fraction)
        (slot5 as AnimatedValue<Float, *>).target(paint.contentAlpha, fraction)
    }
}
