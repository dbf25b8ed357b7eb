/*
 * Builds and refreshes a settings section that lists saved quick-save tile options as rows, offers
 * a create action that morphs into an inline editor, and shows loading, failure and apply-first
 * states. The owner drives it: init registers a callback with owner.start that re-renders and then
 * reports editor changes, binds the owner's inputs, and renders once. render guards against
 * re-entry and repeats renderOnce until no nested request remains. Each pass reuses cached rows by
 * slot and revision, binds the inline editor, moves the morph toward open or closed, and reorders
 * child views. close tears everything down once and clears the delete target.
 */
package app.garravan.reverb.nativeui

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Icon
import android.os.Build
import android.view.View

import garravan.ui.common.SlotHolder4

import app.garravan.reverb.AppFeedbackCenter
import app.garravan.reverb.FeedbackTone
import app.garravan.reverb.NativeQuickSettingsTilesOwner
import app.garravan.reverb.NativeQuickTileInlineOwner
import app.garravan.reverb.QuickSaveTileAddRequest
import app.garravan.reverb.QuickSaveTileAddedState
import app.garravan.reverb.QuickSaveTileOption
import app.garravan.reverb.QuickSaveTileOptions
import app.garravan.reverb.QuickSettingsTileDeleteTarget
import app.garravan.reverb.QuickSettingsTileEditorTarget
import app.garravan.reverb.`QuickSettingsTileActionsKt$$ExternalSyntheticLambda3`
import app.garravan.reverb.R
import app.garravan.reverb.NotificationDurationCommit
import app.garravan.reverb.ReverbService
import app.garravan.reverb.TileCapacities
import app.garravan.reverb.TileCapacity
import app.garravan.reverb.quickSaveTileAddedState
import app.garravan.reverb.quickSaveTileBitmap
import app.garravan.reverb.quickSaveTileClass
import app.garravan.reverb.quickSaveTileSeconds
import app.garravan.reverb.quickTileRepresentableSeconds

import garravan.ui.animation.view.ViewSpringDriver
import garravan.ui.common.SegmentedSelector
import garravan.ui.common.DropdownGroupKt.formatDurationInput
import garravan.ui.common.MergedLambda0
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeInlineContentMorph
import garravan.ui.components.NativeQuickTileSectionLayout
import garravan.ui.components.NativeUiAppearance
import garravan.ui.components.bindStatus
import garravan.ui.components.srgbColorWithAlpha
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbIncidentMenuHost
import garravan.ui.reverb.settings.ReverbSettingsActionView
import garravan.ui.text.NativeTypographyRole
import garravan.ui.runtime.ValueState
import garravan.ui.unit.DensityWithConverter

/**
 * The section base receives the title, loading and apply-first strings, the input root and a
 * reload of the tile options as its retry action; AutoCloseable lets the host release the owner, rows, morph and
 * actions through close.
 */
class SettingsQuickTilesView(
    context: Context,
    val owner: NativeQuickSettingsTilesOwner,
    override var environment: ReverbEnvironment,
    val inputRoot: () -> View?,
    val editorChanged: () -> Unit,
    val deleteTargetChanged: (QuickSettingsTileDeleteTarget?) -> Unit,
) : NativeQuickTileSectionLayout(
    context,
    environment,
    context.getString(R.string.tiles_ui_title),
    context.getString(R.string.tiles_ui_loading),
    context.getString(R.string.tiles_ui_apply_first),
    inputRoot,
    { QuickSaveTileOptions.refresh(context) },
),
    AutoCloseable {

    /**
     * The factory builds a QuickTileOptionRow for the option, bound to this view's add and delete
     * requests. renderOnce reaches it through copyText and tracks created rows through deleteText
     * (indexed by slot) and host (in creation order).
     */
    val rowViews = ReverbIncidentMenuHost { option: Any? ->
        QuickTileOptionRow(context, option as QuickSaveTileOption, environment, {}, ::requestAdd, ::requestDelete)
    }

    /** Asks the system (Android 13 and later) to add the option's tile to the panel and posts the outcome. */
    private fun requestAdd(option: QuickSaveTileOption) {
        if (owner.actionRevision() == null || Build.VERSION.SDK_INT < 33) return
        val request = QuickSaveTileAddRequest(
            option,
            QuickSaveTileOptions.observationLifetimes.observationGenerations.get(option.slot),
        )
        val appearance = environment.theme.appearance as NativeUiAppearance
        context.getSystemService(StatusBarManager::class.java)?.requestAddTileService(
            ComponentName(context, quickSaveTileClass(option.slot)),
            context.getString(R.string.quick_save_tile),
            Icon.createWithBitmap(quickSaveTileBitmap(option.buffer, option.amount, option.unit, appearance.quickTiles)),
            context.mainExecutor,
            `QuickSettingsTileActionsKt$$ExternalSyntheticLambda3`(context, request) { AppFeedbackCenter.post(it, FeedbackTone.INFO) },
        )
    }

    /** Opens the delete confirmation for the option while tile actions are allowed. */
    private fun requestDelete(option: QuickSaveTileOption) {
        val revision = owner.actionRevision() ?: return
        if (owner.editorState.editorOpen) return
        owner.editorState.deleting = QuickSettingsTileDeleteTarget(option, revision)
        owner.notifyChanged()
    }

    /**
     * Submitting opens the editor only when every guard holds; otherwise the tap does nothing and
     * nothing is notified.
     */
    // No stable labels, no progress surface and the default busy callback (bits 16, 32 and 64).
    val create = ReverbSettingsActionView(
        context,
        environment,
        inputRoot,
        ReverbIcon.Add,
        emptyList<String>(),
        null,
        {
            val editorState = owner.editorState
            if (owner.interactive && owner.actionRevision() != null) {
                // The edit revision is read fresh and must equal the one in owner.inputs, so a
                // submit made against inputs that have since changed is dropped.
                val editRevision = owner.readEditRevision()
                if (editRevision != null && editRevision == owner.inputs.editRevision &&
                    owner.failure == null && !editorState.editorOpen
                ) {
                    (editorState.slot2 as ValueState<Any?>).setValue(QuickSettingsTileEditorTarget())
                    owner.notifyChanged()
                }
            }
        },
        16 or 32 or 64,
    )

    /**
     * renderOnce sets the morph's sourceAvailable, expanded and opening state; any change it
     * reports calls render, which the re-entry guard turns into an extra pass.
     */
    // Case 2 closes a retired editor and renders again.
    val creation = NativeInlineContentMorph(
        context,
        create,
        MergedLambda0(this, 2.toByte()),
    )

    /**
     * Remembers which owner.inline the current inline view was built for; a different instance
     * builds a fresh view.
     */
    var inlineOwner: NativeQuickTileInlineOwner? = null

    /**
     * Kept after owner.inline turns null so the editor can play its exit; only close clears it.
     */
    var inline: QuickTileInlineView? = null

    /**
     * Set once by close; render and its loop stop as soon as this is true.
     */
    var closed = false

    /**
     * True while the render loop runs; a nested render call only sets renderAgain.
     */
    var rendering = false

    var renderAgain = false

    /**
     * The change callback is registered before binding inputs, so any change raised by bind
     * already reaches render.
     */
    init {
        // Rendering first means editorChanged observers see views that already reflect the new
        // editor state.
        owner.changed = {
            render()
            editorChanged()
        }
        owner.start()
        owner.bind(owner.inputs)
        render()
    }

    /**
     * Repeated calls return at once, so each resource is closed at most once.
     */
    override fun close() {
        if (closed) {
            return
        }
        // Set before teardown so any render triggered by closing the owner, morph or rows returns
        // early.
        closed = true
        owner.close()
        creation.close()
        inline = null
        rowViews.close()
        create.close()
        retry.close()
        // Tells the host no delete target remains.
        deleteTargetChanged(null)
    }

    /** Renders again while a nested request arrived during the previous pass. */
    fun render() {
        // Requests after close are ignored.
        if (closed) {
            return
        }
        // A request made during a pass, for example by the morph's changed callback, is queued as
        // one more pass instead of nesting.
        if (rendering) {
            renderAgain = true
            return
        }
        rendering = true
        try {
            // One nested request during a pass gives exactly two passes; several requests in the
            // same pass still give only one more.
            do {
                renderAgain = false
                renderOnce()
            } while (renderAgain && !closed)
        } finally {
            // Cleared in finally so a require or check failure in renderOnce does not leave every
            // later render call stuck queueing.
            rendering = false
        }
    }

    /**
     * One full synchronization of rows, inline editor, morph and section views with the owner's
     * current state.
     */
    fun renderOnce() {
        val environment = this.environment
        // Pushes the current environment into the base class so its title, surface and status
        // views use the same theme.
        super.environment = environment
        val palette = environment.theme.palette as NativeColorScheme
        environment.bindParagraphStyle(title, NativeTypographyRole.TITLE_MEDIUM, palette.onSurface)
        surface.setSurfacePreset(palette.surfacePreset)
        surface.setPalette(palette.surfaceContainerHigh, palette.border)
        rows.colorMotion.retarget(palette.border)
        val editorState = owner.editorState
        // Null options means still loading; rows are built from an empty list, and the loading row
        // is added further down.
        val options: List<QuickSaveTileOption> = owner.options ?: emptyList()
        @Suppress("UNCHECKED_CAST")
        val entries = rowViews.deleteText as Array<QuickTileRowCache.Entry?>
        @Suppress("UNCHECKED_CAST")
        val host = rowViews.host as ArrayList<QuickTileRowCache.Entry>
        // Bit masks per slot: slots in use, and slots whose cached row still has the option's revision.
        var usedSlots = 0
        var currentSlots = 0
        for (option in options) {
            // Slots serve as bit positions in an Int; Kotlin's shl uses only the low five bits of
            // the count, so the masks stay distinct only for slots 0 to 31.
            val bit = 1 shl option.slot
            // Two options on one slot throw. Example: slots 0 and 2 give usedSlots 0b101; a second
            // slot 2 finds its bit already set.
            require((usedSlots and bit) == 0) { "Quick-tile rows require unique slots" }
            usedSlots = usedSlots or bit
            // A slot counts as current only if its cached row was built for this option's
            // revision, e.g. cached revision 3 against option revision 4 leaves the bit clear.
            if (entries[option.slot]?.revision == option.revision) {
                currentSlots = currentSlots or bit
            }
        }
        // Drops every cached row whose slot is gone or whose revision changed, so the loop below
        // creates a new row for those slots.
        var index = 0
        while (index < host.size) {
            val entry = host[index]
            if (((1 shl entry.slot) and currentSlots) == 0) {
                (entry.row as QuickTileOptionRow).close()
                entries[entry.slot] = null
                host.removeAt(index)
                // removeAt shifts the next entry into this index, so the index is not advanced.
                continue
            }
            index++
        }
        val list = ArrayList<View>()
        for (option in options) {
            val unit = option.unit
            val amount = option.amount
            val buffer = option.buffer
            val revision = option.revision
            val slot = option.slot
            val entry = entries[slot]
            val row: Any?
            if (entry != null) {
                // After the pruning above, any remaining entry must carry the option's revision.
                check(entry.revision == revision) { "Retire old tile revisions before creating rows" }
                row = entry.row
            } else {
                @Suppress("UNCHECKED_CAST")
                val created = (rowViews.copyText as (QuickSaveTileOption) -> Any?)(option)
                val newEntry = QuickTileRowCache.Entry(slot, revision, created)
                entries[slot] = newEntry
                host.add(newEntry)
                row = created
            }
            val optionRow = row as QuickTileOptionRow
            val addedState = quickSaveTileAddedState(option, QuickSaveTileOptions.addedStates.value)
            // Row controls are live only when the owner is interactive, the editor is closed and
            // there is no failure.
            val interactive = owner.interactive &&
                !editorState.editorOpen &&
                owner.failure == null
            val glyph = optionRow.bitmap
            val appearance = environment.theme.appearance as NativeUiAppearance
            val rowPalette = environment.theme.palette as NativeColorScheme
            val quickTiles = appearance.quickTiles
            // The glyph bitmap is recomputed only when the option differs from the one the row
            // last showed, and the glyph is invalidated only when a different bitmap object comes
            // back.
            if (optionRow.option != option) {
                optionRow.iconRecipe = quickTiles
                val tileBitmap = quickSaveTileBitmap(buffer, amount, unit, quickTiles)
                if (glyph.environment as Bitmap? !== tileBitmap) {
                    glyph.environment = tileBitmap
                    glyph.invalidate()
                }
            }
            optionRow.option = option
            // The pin control is shown for every added state except ADDED.
            val showPin = addedState != QuickSaveTileAddedState.ADDED
            val bufferText = optionRow.context.getString(
                if (buffer == ReverbService.BufferSlot.LOOPING) {
                    R.string.buffer_loop
                } else {
                    R.string.buffer_one_shot
                },
            )
            // Throws if the amount and unit give no seconds value, aborting this pass.
            val seconds = requireNotNull(quickSaveTileSeconds(amount, unit))
            val durationText = formatDurationInput(seconds.toLong())
            val pin = optionRow.pin
            optionRow.environment = environment
            val onSurface = rowPalette.onSurface
            var controlColor = rowPalette.onSurface
            // The tint filter is rebuilt only when the color changes, avoiding a redraw on every
            // pass.
            if (glyph.tint != onSurface) {
                glyph.tint = onSurface
                (glyph.icon as Paint).colorFilter = PorterDuffColorFilter(onSurface, PorterDuff.Mode.SRC_IN)
                glyph.invalidate()
            }
            optionRow.buffer.text = bufferText
            optionRow.duration.text = durationText
            // The buffer label gets the undimmed color because controlColor is dimmed only
            // afterwards, for the pin and remove buttons.
            environment.bindParagraphStyle(optionRow.buffer, NativeTypographyRole.BODY_LARGE, controlColor)
            environment.bindParagraphStyle(
                optionRow.duration,
                NativeTypographyRole.BODY_SMALL,
                rowPalette.onSurfaceVariant,
            )
            // A pin that is about to be hidden has its pending input cancelled first.
            if (!showPin && pin.visibility != View.GONE) {
                pin.cancelInput()
            }
            pin.visibility = if (showPin) View.VISIBLE else View.GONE
            if (!interactive) {
                // Disabled controls use the color at 38 percent alpha.
                controlColor = srgbColorWithAlpha(0.38f, controlColor)
            }
            if (showPin) {
                // NOT_ADDED shows the add icon and label; any other non-ADDED state shows the
                // setup icon and label.
                val notAdded = addedState == QuickSaveTileAddedState.NOT_ADDED
                pin.bind(
                    environment,
                    if (notAdded) ReverbIcon.Add else ReverbIcon.Settings,
                    optionRow.context.getString(if (notAdded) R.string.tiles_ui_add else R.string.tiles_ui_setup),
                    interactive,
                    controlColor,
                    controlColor,
                ) { optionRow.requestPin() }
            }
            optionRow.remove.bind(
                environment,
                ReverbIcon.Delete,
                optionRow.context.getString(R.string.tiles_ui_delete),
                interactive,
                controlColor,
                controlColor,
            ) { optionRow.requestDelete() }
            optionRow.requestLayout()
            list.add(optionRow)
        }
        // The loading row appears only while options and failure are both null.
        if (owner.options == null && owner.failure == null) {
            bindLoading()
            list.add(loadingRow)
        }
        // Creating is offered only after options load without failure and while fewer than 8
        // exist; with 8 options the create action is withdrawn.
        val canCreate = owner.failure == null &&
            owner.options != null &&
            options.size < 8
        val creation = creation
        if (canCreate) {
            val label = context.getString(R.string.tiles_ui_create)
            // The create button can be visible yet disabled, for example while the editor is open
            // or duration submission is not allowed.
            val enabled = owner.interactive &&
                !editorState.editorOpen &&
                owner.inputs.durationSubmissionAllowed
            create.bind(label, enabled, this.environment)
            list.add(creation)
        }
        val inlineSource = owner.inline
        // A new inline view is built only for a new inline instance; when inline turns null the
        // old view stays for its exit.
        if (inlineSource != null && inlineOwner !== inlineSource) {
            inlineOwner = inlineSource
            inline = QuickTileInlineView(context, inlineSource, owner.lifecycle, this.environment, inputRoot)
        }
        val inlineView = inline
        if (inlineView != null) {
            val inlineEnvironment = this.environment
            val showing = inlineSource != null
            val editorOwner = inlineView.owner
            if (!inlineView.closed) {
                // True only on the first pass after showing turns false, so the wheel interaction
                // below is cancelled once.
                val exitStarted = !showing && !inlineView.exiting
                inlineView.exiting = !showing
                // Buffer option labels are rebuilt only when the view's locales change.
                if (inlineView.optionLocales != inlineView.resources.configuration.locales) {
                    inlineView.optionLocales = inlineView.resources.configuration.locales
                    inlineView.options = tileBufferOptions(inlineView.context)
                }
                val capacityLoad = editorOwner.capacityLoad
                val durationInteraction = editorOwner.durationInteraction
                val target = editorOwner.target
                // Capacity pairs the overall maximum with the looping or one-shot seconds for the
                // target's buffer; null while capacities are not loaded.
                val capacities = capacityLoad.result.value as TileCapacities?
                val capacity = if (capacities != null) {
                    TileCapacity(
                        capacities.maximumSeconds,
                        if (target.buffer == ReverbService.BufferSlot.LOOPING) {
                            capacities.loopingSeconds
                        } else {
                            capacities.oneShotSeconds
                        },
                    )
                } else {
                    null
                }
                // The wheel needs submissions allowed and a maximum of at least one second.
                val wheelShown = editorOwner.inputs.durationSubmissionAllowed &&
                    capacity != null &&
                    capacity.maximumSeconds >= 1
                if (wheelShown) {
                    val wheelCapacity = requireNotNull(capacity)
                    inlineView.maximum = quickTileRepresentableSeconds(wheelCapacity.maximumSeconds)
                    var wheel = inlineView.wheel
                    // The wheel is created lazily once and writes picked seconds straight into the
                    // editor target.
                    if (wheel == null) {
                        wheel = NativeNotificationDurationWheel(
                            inlineView.context,
                            inlineView.lifecycle,
                            durationInteraction,
                            // The owner the wheel is bound with below, while the editor is admitted.
                            { inlineView.owner.admission()?.let { inlineView.owner.target.wheelOwner(inlineView.owner.inputs.editRevision) } },
                            { seconds: Int ->
                                inlineView.owner.target.seconds = seconds
                                inlineView.requestLayout()
                                inlineView.owner.admission()?.let { NotificationDurationCommit(seconds, it) }
                            },
                            interactionChanged = inlineView.owner.changed,
                        )
                        inlineView.wheel = wheel
                        inlineView.replaceWheelView(wheel.view)
                    }
                    // The wheel stays visible but disabled until capacities are ready for the
                    // current edit revision.
                    val wheelEnabled = showing &&
                        editorOwner.enabled &&
                        capacityLoad.ready(editorOwner.inputs.editRevision) != null
                    wheel.bind(
                        target.seconds,
                        inlineView.maximum,
                        wheelEnabled,
                        target.wheelOwner(editorOwner.inputs.editRevision),
                        inlineEnvironment,
                    )
                } else {
                    // Without a wheel the existing one is closed and its view removed.
                    val wheel = inlineView.wheel
                    if (wheel != null) {
                        inlineView.wheel = null
                        wheel.close()
                        inlineView.replaceWheelView(null)
                    }
                }
                // Shows loading while capacity is unknown and no message exists, and unavailable
                // when the maximum is under one second; otherwise no status text.
                val loadingText = if (editorOwner.inputs.durationSubmissionAllowed) {
                    if (capacity == null && editorOwner.message == null) {
                        inlineView.context.getString(R.string.tiles_ui_loading)
                    } else if (capacity != null && capacity.maximumSeconds < 1) {
                        inlineView.context.getString(R.string.tiles_ui_unavailable)
                    } else {
                        null
                    }
                } else {
                    null
                }
                // Warns when the chosen duration exceeds the wheel maximum, e.g. target 90 seconds
                // with maximum 60.
                val warningText = if (wheelShown && target.seconds > inlineView.maximum) {
                    inlineView.context.getString(
                        R.string.tiles_ui_reduce_duration,
                        formatDurationInput(target.seconds.toLong()),
                    )
                } else {
                    null
                }
                val bufferOptions = inlineView.options
                val selectedBuffer = target.buffer
                val controlsEnabled = showing && editorOwner.enabled
                val message = editorOwner.message
                val cancelLabel = inlineView.context.getString(R.string.cancel)
                val cancelEnabled = showing && !target.busy
                // The save label switches to its save-anyway text whenever shortened is non-null.
                val saveLabel = inlineView.context.getString(
                    if (editorOwner.shortened == null) R.string.tiles_ui_save else R.string.tiles_ui_save_anyway,
                )
                // Save requires ready capacities, no pending wheel interaction and a maximum at
                // least the target: maximum 60 with target 90 disables it.
                val saveEnabled = if (showing &&
                    editorOwner.enabled &&
                    !durationInteraction.pending &&
                    capacityLoad.ready(editorOwner.inputs.editRevision) != null
                ) {
                    val loadedCapacities =
                        capacityLoad.result.value as TileCapacities?
                    val loadedCapacity = if (loadedCapacities != null) {
                        TileCapacity(
                            loadedCapacities.maximumSeconds,
                            if (target.buffer == ReverbService.BufferSlot.LOOPING) {
                                loadedCapacities.loopingSeconds
                            } else {
                                loadedCapacities.oneShotSeconds
                            },
                        )
                    } else {
                        null
                    }
                    loadedCapacity != null && loadedCapacity.maximumSeconds >= target.seconds
                } else {
                    false
                }
                // The old density is read before the environment is replaced so a density change
                // can force a new layout.
                val previousDensity = inlineView.environment.theme.density as DensityWithConverter
                val theme = inlineEnvironment.theme
                val density = theme.density as DensityWithConverter
                val sameDensity = previousDensity == density
                inlineView.environment = inlineEnvironment
                inlineView.controlsEnabled = controlsEnabled
                (inlineView.selector.row as SegmentedSelector<ReverbService.BufferSlot>).bind(
                    bufferOptions,
                    selectedBuffer,
                    theme.controls as SlotHolder4,
                )
                bindStatus(inlineView.loading, loadingText, inlineEnvironment)
                bindStatus(inlineView.warning, warningText, inlineEnvironment)
                bindStatus(inlineView.message, message, inlineEnvironment)
                val footer = inlineView.footer
                footer.bindPalette(theme.palette as NativeColorScheme)
                footer.asActionFooter(density.density)
                inlineView.cancel.bind(cancelLabel, cancelEnabled, inlineEnvironment)
                inlineView.save.bind(saveLabel, saveEnabled, inlineEnvironment)
                if (!sameDensity) {
                    inlineView.requestLayout()
                }
                // A closing editor stops any wheel drag in progress.
                if (exitStarted) {
                    inlineView.wheel?.cancelInteraction()
                }
            }
        }
        // The morph expands only while an inline source exists; a retained inline view alone keeps
        // it closing.
        val visibleCreation = if (inlineSource != null) inline else null
        val progress = creation.progress
        if (!creation.closed) {
            creation.sourceAvailable = canCreate
            // A different editor view replaces the previous one inside the morph.
            if (visibleCreation != null && creation.expanded !== visibleCreation) {
                creation.releaseEditor()
                creation.expanded = visibleCreation
                creation.addView(visibleCreation)
            }
            val opening = visibleCreation != null
            creation.opening = opening
            // While closing, the editor and its children are hidden from accessibility; while
            // opening, the create action is hidden instead.
            creation.expanded?.importantForAccessibility = if (opening) {
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            } else {
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
            creation.action.importantForAccessibility = if (creation.opening) {
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            } else {
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            }
            val morphTarget = if (creation.opening) 1.0f else 0.0f
            val durationScale = creation.durationScale
            // The denied flag is reset only when the target actually changes.
            if (morphTarget != durationScale.target) {
                durationScale.target = morphTarget
                durationScale.denied = false
            }
            // Without animations or a window the morph jumps straight to its end state.
            if (durationScale.read() == 0.0f || !creation.isAttachedToWindow) {
                progress.snapTo(morphTarget)
                creation.publish()
            } else {
                // The spring driver is created once and reused across passes.
                var driver = creation.driver
                if (driver == null) {
                    driver = ViewSpringDriver(
                        creation,
                        progress,
                        { creation.publish() },
                        creation.durationScale::read,
                    )
                    creation.driver = driver
                }
                driver.retarget(morphTarget)
                creation.publish()
            }
        }
        // The morph stays in the list while it still holds an editor, even when creating is no
        // longer offered.
        if (creation.hasEditor && !list.contains(creation)) {
            list.add(creation)
        }
        val durationSubmissionAllowed = owner.inputs.durationSubmissionAllowed
        // Without an owner failure, the added-state error is shown in its place.
        val failure = owner.failure ?: QuickSaveTileOptions.addedStateError.value
        val retryText = context.getString(R.string.tiles_ui_retry)
        val interactive = owner.interactive
        @Suppress("UNCHECKED_CAST")
        for (view in rows.ordered as List<View>) {
            if (!list.contains(view)) {
                rows.removeView(view)
            }
        }
        // Views are added if detached, then brought to the front in list order, so child order
        // matches the list.
        for (view in list) {
            if (view.parent == null) {
                rows.addView(view)
            }
            rows.bringChildToFront(view)
        }
        rows.ordered = list
        rows.requestLayout()
        val applyFirst = applyFirst
        // The apply-first note shows only while duration submission is not allowed.
        applyFirst.visibility = if (!durationSubmissionAllowed) View.VISIBLE else View.GONE
        val sectionEnvironment = super.environment as ReverbEnvironment
        sectionEnvironment.bindParagraphStyle(
            applyFirst,
            NativeTypographyRole.BODY_SMALL,
            (sectionEnvironment.theme.palette as NativeColorScheme).onSurfaceVariant,
        )
        val error = error
        bindStatus(error, failure, super.environment)
        val retry = retry
        // Retry is visible exactly when the error is.
        retry.visibility = error.visibility
        retry.bind(retryText, interactive, super.environment)
        // Only views that are not GONE are kept in the section's ordered list.
        val visibleViews = arrayOf<View?>(
            title,
            surface,
            applyFirst.takeIf { it.visibility != View.GONE },
            error.takeIf { it.visibility != View.GONE },
            retry.takeIf { it.visibility != View.GONE },
        ).filterNotNull()
        ordered = visibleViews
        for (view in visibleViews) {
            bringChildToFront(view)
        }
        val deleting = editorState.deleting
        // A delete target is reported only while the owner's inputs are active; otherwise the host
        // receives null.
        deleteTargetChanged(if (deleting != null && owner.inputs.active) deleting else null)
        requestLayout()
    }
}
