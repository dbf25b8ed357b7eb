/*
 * Runs one of thirty small no-argument actions chosen by classId, casting target and argument to
 * the types that mode needs. Most modes are guards or callbacks that return Unit or a Boolean, and
 * many compare identities, so a callback made for an older view, token, scope, session or layout
 * does nothing once a newer one has taken its place. Mode 3 releases an audio preview track
 * exactly once and gathers every failure along the way. Modes 24 and 25 are the click and render
 * steps that DropdownGroup.bind installs on popup menus.
 */
package garravan.ui.common

import android.media.AudioTrack
import android.view.View
import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import app.garravan.reverb.InlinePlaybackRowOwner
import app.garravan.reverb.LibraryDeletionState
import app.garravan.reverb.NativeLibraryUndoNotice
import app.garravan.reverb.NativeQuickSettingsTilesOwner
import app.garravan.reverb.OnboardingPointerGeometry
import app.garravan.reverb.PreviewQuietCoordinator
import app.garravan.reverb.QuickSettingsTileDeleteTarget
import app.garravan.reverb.RangeExportEditorState
import app.garravan.reverb.RecordingScrubAuthority
import app.garravan.reverb.ReverbService
import app.garravan.reverb.TimelineAudioPreviewController
import app.garravan.reverb.TimelineAudioPreviewControllerLambda32
import app.garravan.reverb.recordingMutations
import app.garravan.reverb.nativeui.NativeIncidentsPointerBinding
import app.garravan.reverb.nativeui.NativeLibraryPlayerLease
import app.garravan.reverb.nativeui.NativeLibraryPointerBinding
import app.garravan.reverb.nativeui.NativePageTextAccessibilityOwner
import app.garravan.reverb.nativeui.NativeSettingsAccessibilityBinding
import app.garravan.reverb.nativeui.ReverbLibraryListView
import app.garravan.reverb.nativeui.ReverbLibraryScreenContent
import java.io.InterruptedIOException
import kotlin.jvm.internal.Ref
import garravan.ui.animation.core.AnimationState
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.components.`MenuBackApi33$$ExternalSyntheticLambda4`
import garravan.ui.components.NativeActionSheetAccessibility
import garravan.ui.components.NativeDeterminateLinearProgress
import garravan.ui.components.NativeMenuAction
import garravan.ui.components.NativeMenuActionRole
import garravan.ui.components.NativePathMorph
import garravan.ui.components.NativePlainTooltipWindow
import garravan.ui.components.NativePopupMenu
import garravan.ui.components.NativeSegmentedChoice
import garravan.ui.components.NativeSpringFineSeekView
import garravan.ui.components.NativeStandardIconButtonView
import garravan.ui.components.ResolvedMenuAction
import garravan.ui.components.colors
import garravan.ui.reverb.ReverbGlyphView
import garravan.ui.scroll.NativeSourceRecyclerView
import garravan.ui.text.view.NativeMergedRowAccessibilityState
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.ParagraphView

/**
 * Both captured values are read-only, so an instance does the same thing on every invoke.
 */
class DropdownGroupLambda0(
  @JvmField val target: Any?,
  @JvmField val argument: Any?,
  // Selects which of the combined actions this instance runs.
  @JvmField val classId: Byte,
) : Function0<Any?> {

  /**
   * The first caller claims the release under stateLock; later callers return Unit without
   * touching the track. owner.retire runs for every caller, whether or not it wins the claim.
   */
  private fun releasePreviewTrack(): Any {
    val controller = target as TimelineAudioPreviewController
    val track = argument as AudioTrack
    val owner = controller.quietOwner(track)
    val firstSilenceStep = TimelineAudioPreviewControllerLambda32(track, 2)
    val secondSilenceStep = TimelineAudioPreviewControllerLambda32(track, 3)
    val ticket = owner.retire()
    var released = true
    // Only the first caller may release the track.
    val claimed = synchronized(owner.stateLock) {
      if (owner.releaseClaimed) {
        false
      } else {
        owner.releaseClaimed = true
        true
      }
    }
    if (claimed) {
      // The track is silenced before failures are collected. The dispatch failure read under
      // stateLock comes first, and the quiet failure from audioGate is added as suppressed unless
      // it is the same object.
      val silenced = owner.silence(firstSilenceStep, secondSilenceStep)
      var failure: Throwable? = synchronized(owner.stateLock) { owner.silenceDispatchFailure }
      val quietFailure: Throwable? = synchronized(owner.audioGate) { owner.quietFailure }
      if (quietFailure != null) {
        val first = failure
        if (first == null) {
          failure = quietFailure
        } else if (first !== quietFailure) {
          first.addSuppressed(quietFailure)
        }
      }
      // The release runs while writeGate is held. If it throws, released becomes false and the
      // error joins the failure chain.
      synchronized(owner.writeGate) {
        try {
          track.release()
        } catch (e: Throwable) {
          val first = failure
          if (first == null) {
            failure = e
          } else if (first !== e) {
            first.addSuppressed(e)
          }
          released = false
        }
      }
      owner.nativeReleaseSucceeded = released
      // Status choice: if released, the status is QUIET; if not released and silencing failed, it
      // is UNSAFE; if not released but silenced, no transition is made.
      if (released) {
        owner.coordinator.transition(ticket, PreviewQuietCoordinator.Status.QUIET)
      } else if (!silenced) {
        owner.coordinator.transition(ticket, PreviewQuietCoordinator.Status.UNSAFE)
      }
      val finalFailure = failure
      if (finalFailure != null) {
        // The listener sees only the first failure, with the others attached as suppressed.
        try {
          controller.onTrackReleaseFailure.invoke(finalFailure)
        } catch (ignored: Throwable) {
          // A failing listener must not interrupt the release bookkeeping.
        }
      }
      // A successful release returns a shared track slot. A failed release increments
      // failedTrackReleases, and this code does not return the slot.
      if (owner.nativeReleaseSucceeded) {
        TimelineAudioPreviewController.trackSlots.release()
      } else {
        TimelineAudioPreviewController.failedTrackReleases.incrementAndGet()
      }
    }
    return Unit
  }

  override fun invoke(): Any? {
    when (this.classId.toInt()) {
      // terminal only acts if the morph is still the group's current dropdown.
      0 -> {
        (target as DropdownGroup).terminal(argument as NativePathMorph)
        return Unit
      }
      1 -> {
        // Publication may start only for the service's active token when it is neither cancelled
        // nor committed. compareAndSet comes last, so it runs only after those checks pass, and
        // only one caller can flip publicationStarted. Every other case throws
        // InterruptedIOException.
        val service = target as ReverbService
        val token = argument as ReverbService.ExportCancellationToken
        val publishable = synchronized(service.exportStateLock) {
          service.activeExportToken === token && !token.cancelled.get() && !token.committed.get() &&
            token.publicationStarted.compareAndSet(false, true)
        }
        if (!publishable) {
          throw InterruptedIOException("Recompression cancelled")
        }
        return Unit
      }
      2 -> {
        (target as (Exception) -> Unit).invoke(argument as Exception)
        return Unit
      }
      3 -> return releasePreviewTrack()
      // A null authority runs the action unconditionally; otherwise the action runs only while the
      // authority is active.
      4 -> {
        val authority = target as RecordingScrubAuthority?
        val action = argument as Function0<*>
        if (authority == null || authority.active) {
          action.invoke()
        }
        return Unit
      }
      5 -> {
        // True only when the source is attached and is the same list that the binding's view
        // currently uses as its pointer list.
        val binding = target as NativeIncidentsPointerBinding
        val view = argument as NativeSourceRecyclerView
        return binding.sourceAttached(view) && binding.view.pointerContent?.pointerList === view
      }
      // Does nothing without a controller or an owner. Otherwise the row collapses, or leaves trim
      // mode if it is in one, only when owner is the current playback owner, no trim save is
      // running and the recording has no active mutation.
      6 -> {
        val lease = target as NativeLibraryPlayerLease
        val owner = argument as InlinePlaybackRowOwner?
        val controller = lease.controller
        if (controller != null) {
          val isCurrentPlaybackOwner = controller.input.isCurrentPlaybackOwner
          val trimSaving = controller.trimSaving
          val onCollapse = controller.input.callbacks.onCollapse
          if (owner != null && isCurrentPlaybackOwner.invoke(owner) as Boolean && !trimSaving &&
            !recordingMutations.isActive(owner.recordingId)
          ) {
            // Leaves trim mode when it is on; otherwise the row collapses.
            if (!controller.leaveTrimModeForBack()) {
              onCollapse.invoke()
            }
          }
        }
        return Unit
      }
      7 -> {
        // Pointer input is accepted only for the bound list viewport, while the binding is open,
        // pointer input is active and no inline modal is shown.
        val binding = target as NativeLibraryPointerBinding
        val view = argument as NativeSourceRecyclerView
        val closed = binding.closed
        val content = binding.content
        return !closed && content.pointerInputActive && !content.inlineModalActive && content.listViewport === view
      }
      8 -> return (target as Function1<Any?, Any?>).invoke(argument as ParagraphView) as NativeSourceAccessibilityNode
      9 -> return (target as NativePageTextAccessibilityOwner).exposed(argument as ParagraphView)
      10 -> return (target as NativePageTextAccessibilityOwner).exposed(argument as ReverbGlyphView)
      11 -> return (target as NativePageTextAccessibilityOwner).exposed(argument as NativeDeterminateLinearProgress)
      12 -> {
        // Exposed only while the content allows input and the progress view's accessibility node
        // is not hidden.
        val binding = target as NativeSettingsAccessibilityBinding
        val progress = argument as NativeDeterminateLinearProgress
        return binding.content.inputAllowed && !(binding.sourceNode.invoke(progress) as NativeSourceAccessibilityNode).hidden
      }
      13 -> {
        (target as NativeQuickSettingsTilesOwner).dismissDelete(argument as QuickSettingsTileDeleteTarget)
        return Unit
      }
      14 -> {
        // Clears the layout only if it is still argument, so a newer layout is left in place.
        val geometry = target as OnboardingPointerGeometry
        if (geometry.rootLayout === argument) {
          geometry.rootLayout = null
        }
        return Unit
      }
      15 -> {
        // Releases the expansion only while the holder still carries this token and its bound row
        // is no longer expanded.
        val holder = target as ReverbLibraryListView.RecordingHolder
        if (holder.expansionToken === argument) {
          val row = holder.binding?.row
          if (row != null && !row.expanded) {
            holder.releaseExpansion()
          }
        }
        return Unit
      }
      16 -> {
        // Skipped only when checkingDeletionConsent and leftDuringDeletionCheck are both set.
        // Otherwise, if the deletion is in its UNDO phase for this notice's revision, the phase
        // returns to IDLE, the deletion job is cancelled and cleared, pending deletions are
        // dropped, the visible rows are published again, the notice is cleared and the list is
        // refreshed.
        val content = target as ReverbLibraryScreenContent
        val notice = argument as NativeLibraryUndoNotice
        val owner = content.owner
        val window = notice.window
        val deletionJob = owner.deletionJob
        if (!owner.checkingDeletionConsent || !owner.leftDuringDeletionCheck) {
          val deletionState = owner.deletionState
          if (deletionState.phase == LibraryDeletionState.Phase.UNDO && window == deletionState.revision) {
            deletionState.phase = LibraryDeletionState.Phase.IDLE
            deletionJob[0]?.cancel(null)
            deletionJob[0] = null
            owner.pendingDeletions.clear()
            owner.input.callbacks.onVisibleRecordingsChanged.invoke(owner.actionableCatalogRows(owner.recordings))
            owner.clearUndoNotice(window)
            owner.refresh(false)
          }
        }
        return Unit
      }
      17 -> {
        // True once the lifecycle is at least RESUMED and the duration action is available.
        val registry = target as LifecycleRegistry
        val state = argument as RangeExportEditorState
        return registry.currentState >= Lifecycle.State.RESUMED && state.durationActionAvailable
      }
      18 -> {
        // Stops the animation only if the scope in ref is still the active one, so a finished
        // older run cannot stop a newer one.
        val state = target as AnimationState<*, *>
        val ref = argument as Ref.ObjectRef<*>
        if (state.activeScope === ref.element) {
          state.isRunning = false
          state.activeScope = null
        }
        return Unit
      }
      19 -> {
        val session = target as FineSeekInputSession
        val action = argument as Function0<*>
        if (session.pointerTapAllowed) {
          action.invoke()
        }
        return Unit
      }
      20 -> {
        // Stops the drag only if it still belongs to this run's session, then always calls
        // onEndFineAdjust, even if stopping threw. The first failure is rethrown, with a second
        // one suppressed.
        val run = target as NativeSpringFineSeekState.PointerRun
        val state = argument as NativeSpringFineSeekState
        var failure: Throwable? = null
        try {
          if (state.dragSession === run.session) {
            state.stopDrag()
          }
        } catch (e: Throwable) {
          failure = e
        }
        val onEndFineAdjust = run.binding.onEndFineAdjust
        try {
          onEndFineAdjust.invoke()
        } catch (e: Throwable) {
          val first = failure
          if (first == null) {
            failure = e
          } else if (e !== first) {
            first.addSuppressed(e)
          }
        }
        val finalFailure = failure
        if (finalFailure != null) {
          throw finalFailure
        }
        return Unit
      }
      21 -> {
        (target as OnBackInvokedDispatcher).unregisterOnBackInvokedCallback(argument as `MenuBackApi33$$ExternalSyntheticLambda4`)
        return Unit
      }
      22 -> return (target as NativeActionSheetAccessibility).sourceNode(argument as View, 0.0f).present
      23 -> {
        // Sets the fill to the colour read from the transition held in ref, then invalidates the
        // label and the bubble so both redraw.
        val bubble = target as NativePlainTooltipWindow.TooltipBubble
        val ref = argument as Ref.ObjectRef<*>
        val fill = bubble.fill
        fill.color = (ref.element as ViewColorTransition).color(0)
        bubble.label.invalidate()
        bubble.invalidate()
        return Unit
      }
      24 -> {
        // This is the click step of the rows that DropdownGroup.bind wraps: it hands the action to
        // the popup menu's own handler.
        NativePopupMenu.`bindActions$lambda$0$0`(target as NativePopupMenu, argument as NativeMenuAction)
        return Unit
      }
      25 -> {
        // Maps roles to colours. DESTRUCTIVE text uses error and other text uses onSurface;
        // MUTED_ICON icons use onSurfaceVariant and other icons match the text. For example, a
        // destructive row uses error for both text and icon. The palette is read on every run, so
        // running again after bindTheme picks up the new colours.
        val menu = target as NativePopupMenu
        val actions = argument as ArrayList<NativeMenuAction>
        val content = menu.menu
        val resolved = actions.map { action ->
          val palette = menu.palette
          val role = action.role
          val textColor = if (role == NativeMenuActionRole.DESTRUCTIVE) palette.error else palette.onSurface
          val iconColor = if (role == NativeMenuActionRole.MUTED_ICON) palette.onSurfaceVariant else textColor
          ResolvedMenuAction(action.label, action.icon, textColor, iconColor, action.enabled, action.onClick)
        }
        content.bindActions(resolved, menu.recipe.colors(menu.palette))
        return Unit
      }
      26 -> return (target as NativeSegmentedChoice).requestSelection(argument as String)
      27 -> {
        // The merged row reports itself enabled only when a binding exists and that binding is
        // enabled.
        val view = target as NativeSpringFineSeekView
        val rows = argument as List<*>
        val binding = view.binding
        return NativeMergedRowAccessibilityState(binding != null && binding.enabled, null, null, rows.filterIsInstance<View>())
      }
      // True when the accessibility node for the button's visual is not hidden.
      28 -> return !((target as Function1<Any?, Any?>).invoke((argument as NativeStandardIconButtonView).visual) as NativeSourceAccessibilityNode).hidden
      else -> {
        // Clicks only when the visual is enabled, and returns whether it clicked.
        val visual = target as NativeStandardIconButtonView.ActionVisual
        val button = argument as NativeStandardIconButtonView
        if (visual.isEnabled) {
          button.currentClick.invoke()
          return true
        }
        return false
      }
    }
  }
}
