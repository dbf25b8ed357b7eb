/*
 * Builds the body of a recording details action sheet: a title paragraph sits above a vertically
 * scrolling viewport of label/value rows describing one RecordingEntity. The constructor adds the
 * views and calls bind to create the rows. It then builds a hit-test tree from each row surface up
 * to this view, and wires accessibility for the scroll range, the text views and a clip for row
 * content. Every registration made along the way is kept so close can undo it. onMeasure stacks
 * the title and viewport vertically, and onLayout places them using the viewportTop it stores.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import garravan.ui.text.view.NativeTextSemanticsClip

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.text.format.DateFormat
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import app.garravan.reverb.NativeWindowScrollAccessibilityEvents
import garravan.ui.scroll.NativeAccessibilityScrollRange
import garravan.ui.scroll.NativeVerticalPhaseBinding
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.scroll.NativeVerticalViewport
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode
import app.garravan.reverb.R
import app.garravan.reverb.RecordingEntity
import app.garravan.reverb.RecordingStorageType
import app.garravan.reverb.formatSavedRecordingDuration
import app.garravan.reverb.formatShortFileSize
import app.garravan.reverb.getSavedRecordingsDirectory
import app.garravan.reverb.RangeEndpointActionKt.infoAtMost
import garravan.ui.geometry.Rect
import java.io.File
import java.util.ArrayList
import java.util.Date
import kotlin.math.roundToInt

internal class ReverbRecordingInfoBody(context: Context, val host: NativeActionSheetContentContext, entity: RecordingEntity) : ViewGroup(context), AutoCloseable {
    var environment = host.environment
    val name = environment.paragraph(context, entity.displayName, ReverbTextRole.TITLE_MEDIUM, environment.palette.onSurface)
    val rows = InfoRows(context, environment)
    val viewport = NativeVerticalViewport(context, NativeVerticalScrollState(0), environment.textDensity, host.runtime.frames, host.runtime.scope, host.nestedScroll, environment.palette.onSurfaceVariant)
    val scroll = NativeVerticalPhaseBinding(viewport, { ViewConfiguration.get(context).scaledTouchSlop.toFloat() }, { ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat() }, host.interestedParent)
    var viewportTop = 0
    /**
     * Closeables for the scroll-accessibility and text bindings; close releases them in reverse
     * order of registration.
     */
    val leases = ArrayList<AutoCloseable>()
    val hitLayout: NativeActionSheetHitLayout
    var closed = false
    /**
     * Set once the accessibility clip is replaced; close runs it once and then clears it.
     */
    var restoredClip: (() -> Unit)? = null
    init {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        addView(name)
        viewport.setContent(rows)
        addView(viewport)
        // Must run before the hit tree below is built, because the first bind call is what creates
        // rows.items.
        bind(entity)
        // Each row surface gets a hit node whose pointer node ignores events and cancels. The list
        // is reversed, so children run from the last row to the first.
        val header = rows.items.mapTo(ArrayList(rows.items.size)) { row -> host.hit(row.surface, listOf(object : NativeViewPhasePointerNode {
                override val view get() = row.surface
                override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) = Unit
                override fun cancel() = Unit
            }),
            contains = { offset -> row.surface.containsVisualPoint(offset.x, offset.y) }) }
            .asReversed()
        val rowHits = listOf(host.hit(rows, emptyList(), children = { header }))
        // The viewport accepts points up to 30 dp beyond either side edge but none above or below
        // it. At density 2 the inset is 60 px, so x from -60 to width+60 is inside.
        val viewportHits = listOf(host.hit(viewport, scroll.nodes, children = { rowHits }, contains = { offset ->
            val inset = (30f * environment.textDensity.density).roundToInt()
            offset.x >= -inset && offset.x < viewport.width + inset && offset.y >= 0f && offset.y < viewport.height }))
        hitLayout = host.hit(this, emptyList(), children = { viewportHits })
        val accessibility = host.accessibility
        viewport.sourceAccessibilityNode = { accessibility.sourceNode(viewport, 0f) }
        viewport.sourceAccessibilityChildren = {
            rows.items.flatMap {
                // Only labels and values whose source node is present are reported as viewport
                // children.
                listOfNotNull(it.label.takeIf { accessibility.sourceNode(it, 0f).present }, it.value.takeIf { accessibility.sourceNode(it, 0f).present })
            }
        }
        leases += bindScrollAccessibility(viewport, host.scrollEvents, { accessibility.sourceNode(viewport, 0f).present })
        // Captured before replacement so non-row views still get the earlier clip and close can
        // put it back.
        val previousClip = accessibility.extraClip
        // A row's pointer content is clipped to its own bounds; any other view keeps the previous clip.
        val clip: (View) -> NativeTextSemanticsClip = clip@{ view ->
            if (rows.items.any { it.surface.pointerContent == view }) return@clip NativeTextSemanticsClip.Rectangle(
                Rect(0f, 0f, view.width.toFloat(), view.height.toFloat())
            )
            previousClip(view)
        }
        accessibility.extraClip = clip
        // The previous clip is restored only if ours is still installed, so a clip set later by
        // other code is not overwritten.
        restoredClip = { if (accessibility.extraClip == clip) accessibility.extraClip = previousClip }
        bindText(accessibility, name)
        rows.items.forEach { bindText(accessibility, it.label); bindText(accessibility, it.value) }
    }
    /**
     * Each text binding becomes a lease, released by close.
     */
    private fun bindText(accessibility: NativeActionSheetAccessibility, view: ParagraphView) { leases += view.bindPlainTextAccessibility(accessibility.cursor, accessibility.geometry, { accessibility.sourceNode(view, 0f) }, { accessibility.sourceNode(view, 0f).present }) }
    /**
     * Builds seven label/value pairs from the entity, then either creates the rows or rewrites the
     * existing ones.
     */
    fun bind(entity: RecordingEntity) {
        name.text = entity.displayName
        val date = Date(entity.startedAtMillis)
        val values = listOf(context.getString(R.string.recording_details_started) to "${DateFormat.getMediumDateFormat(context).format(date)} ${DateFormat.getTimeFormat(context).format(date)}",
            context.getString(R.string.recording_details_duration) to formatSavedRecordingDuration(context, entity.durationMillis),
            context.getString(R.string.recording_details_size) to formatShortFileSize(entity.sizeBytes),
            context.getString(R.string.recording_details_codec) to entity.codecSummary,
            context.getString(R.string.recording_details_mime) to entity.mimeType,
            context.getString(R.string.recording_details_storage) to entity.storageType.name,
            context.getString(R.string.recording_details_location) to when (entity.storageType) {
                RecordingStorageType.FILE -> {
                    // Backslashes are normalised so the prefix test against the saved-recordings
                    // root compares like with like.
                    val path = File(entity.id).absolutePath.replace('\\', '/')
                    val root = getSavedRecordingsDirectory(context).absolutePath.replace('\\', '/').trimEnd('/')
                    // The "$root/" test keeps a sibling such as "/x/rec2" from matching root
                    // "/x/rec". For root "/x/rec" and path "/x/rec/a/b.m4a" the result is the
                    // storage label + "/Reverb/a/b.m4a". A path equal to root gives label +
                    // "/Reverb".
                    if (path == root || path.startsWith("$root/")) {
                        val relative = path.removePrefix(root).trimStart('/')
                        "${context.getString(R.string.app_storage_label)}/Reverb".appendRelativePath(relative.replace('\\', '/').trim('/'))
                    } else path
                }
                // Built only from the standard music directory and the display name; entity.id is
                // not used.
                RecordingStorageType.MEDIA_STORE -> "${Environment.DIRECTORY_MUSIC}/Reverb/${entity.displayName}"
                // Tries the file's own document id first. Otherwise it joins the directory tree's
                // id path with the display name, unless that path already ends with it. As a last
                // resort it shows the decoded URI. For a tree id "primary:Music/Reverb" and name
                // "a.m4a" it gives "Music/Reverb/a.m4a".
                RecordingStorageType.SAF_TREE -> {
                    val uri = Uri.parse(entity.id)
                    val directory = entity.directoryId.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
                    // DocumentsContract.getDocumentId throws for a URI that is not a document URI;
                    // runCatching turns that into null.
                    val documentId = runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull()
                    describeDocumentIdPath(documentId) ?: run {
                        val treeDocumentId = directory?.let { directoryUri -> runCatching { DocumentsContract.getTreeDocumentId(directoryUri) }.getOrNull() }
                        describeDocumentIdPath(treeDocumentId)?.let {
                            it.trimEnd('/').let { parent -> if (parent == entity.displayName || parent.endsWith("/${entity.displayName}")) parent else "$parent/${entity.displayName}" }
                        } ?: Uri.decode(uri.toString())
                    }
                }
            })
        // The first call adds a row per pair. Later calls reuse rows by index and drop a trailing
        // colon from each label.
        if (rows.items.isEmpty()) {
            values.forEach { (label, value) -> InfoRow(rows.context, rows.environment, label, value).also { rows.items += it; rows.addView(it) } }
        } else {
            // Throws IllegalStateException if the row count no longer matches the seven pairs.
            check(rows.items.size == values.size)
            values.forEachIndexed { index, (label, value) -> rows.items[index].label.text = label.removeSuffix(":"); rows.items[index].value.text = value }
        }
    }
    // Releases everything even when a step fails; the first failure is rethrown with later ones suppressed.
    override fun close() {
        // Repeated calls do nothing.
        if (closed) return
        closed = true
        var failure: Throwable? = null
        try { scroll.close() } catch (t: Throwable) { failure = t }
        val clip = restoredClip
        restoredClip = null
        if (clip != null) {
            try { clip() } catch (t: Throwable) { failure = mergeFailure(failure, t) }
        }
        // Snapshot and clear first, so leases is already empty even if a close throws partway.
        val closing = leases.toList()
        leases.clear()
        for (lease in closing.asReversed()) {
            try { lease.close() } catch (t: Throwable) { failure = mergeFailure(failure, t) }
        }
        // Stops the viewport from exposing this body's accessibility nodes after teardown.
        viewport.sourceAccessibilityNode = null
        viewport.sourceAccessibilityChildren = null
        if (failure != null) throw failure
    }
    /**
     * Keeps the first failure and attaches later ones as suppressed. The same instance is skipped
     * because Throwable.addSuppressed rejects self-suppression.
     */
    private fun mergeFailure(failure: Throwable?, thrown: Throwable): Throwable {
        if (failure == null) return thrown
        if (failure !== thrown) failure.addSuppressed(thrown)
        return failure
    }
    override fun onMeasure(spec: Int, spec2: Int) {
        // The title is measured with the full size as an upper bound.
        val width = View.MeasureSpec.getSize(spec); val height = View.MeasureSpec.getSize(spec2); name.measure(infoAtMost(width), infoAtMost(height))
        val nameGap = (14f * environment.textDensity.density).roundToInt()
        // The gap shrinks when space is short. At density 2 the gap is 28. With height 500 and
        // title 80, viewportTop is 108. With height 100 it is min(28, 20) + 80 = 100.
        viewportTop = minOf(nameGap, (height - name.measuredHeight).coerceAtLeast(0)) + name.measuredHeight
        // The viewport takes the exact width and at most the height left under the title; both are
        // clamped to zero.
        viewport.measure(View.MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), View.MeasureSpec.EXACTLY), infoAtMost((height - viewportTop).coerceAtLeast(0)))
        setMeasuredDimension(resolveSize(width, spec), resolveSize(viewportTop + viewport.measuredHeight, spec2))
    }
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // In right-to-left layout the title is aligned to the right edge.
        val nameLeft = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) width - name.measuredWidth else 0
        name.layout(nameLeft, 0, nameLeft + name.measuredWidth, name.measuredHeight)
        viewport.layout(0, viewportTop, width, viewportTop + viewport.measuredHeight)
    }
}

/** This path with relative appended after a slash; an empty relative leaves it unchanged. */
private fun String.appendRelativePath(relative: String): String = if (relative.isEmpty()) this else "$this/$relative"

/**
 * The readable path in a storage document id such as "primary:Music/Reverb/a.m4a" (the part after
 * the volume prefix), or null when there is no id or no path in it.
 */
private fun describeDocumentIdPath(documentId: String?): String? =
    documentId?.substringAfter(':', "")?.trim('/')?.takeIf { it.isNotEmpty() }

/**
 * Registers the viewport's vertical scroll with the sheet window's scroll events while it is
 * attached and reports each position change to that registration; close releases both.
 */
private fun bindScrollAccessibility(viewport: NativeVerticalViewport, events: NativeWindowScrollAccessibilityEvents, present: () -> Boolean): AutoCloseable {
    var registration: NativeWindowScrollAccessibilityEvents.Registration? = null
    // Forwards position changes only while a registration exists, that is, while the viewport is
    // attached.
    val observer = { registration?.scrollChanged(); Unit }
    val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            // Fails if an attach arrives without a detach in between, rather than leaking a second
            // registration.
            check(registration == null)
            registration = events.registerScroll(viewport, present, { viewport }, vertical = {
                NativeAccessibilityScrollRange(viewport.state.value.toFloat(), viewport.state.maxValue.toFloat())
            })
        }
        override fun onViewDetachedFromWindow(view: View) { registration?.close(); registration = null }
    }
    viewport.addOnAttachStateChangeListener(listener)
    // The listener only sees future attach events, so an already attached viewport is registered
    // immediately.
    if (viewport.isAttachedToWindow) listener.onViewAttachedToWindow(viewport)
    // positionObservers is an array, so the observer is appended by creating a new array.
    viewport.state.positionObservers = viewport.state.positionObservers + observer
    return AutoCloseable {
        viewport.removeOnAttachStateChangeListener(listener)
        viewport.state.positionObservers = viewport.state.positionObservers.filter { it !== observer }.toTypedArray()
        // Closes any live registration, as a detach would.
        listener.onViewDetachedFromWindow(viewport)
    }
}
