/*
 * Hosts one of four behaviours: a clear-progress action sheet with a single cancel button (classId
 * 3), a registry of anchored popup action menus keyed by caller object (2), a pair of capture
 * sheets with a save-status view (1), or a dropdown field host that tracks one open path morph
 * (0). The untyped fields overlayHost, inputAllowed, theme, palette and current hold different
 * types in each variant, and every method casts them to the types its variant stored, so calling a
 * method meant for another variant fails its cast. close dispatches on classId and is guarded by
 * closed, so repeated calls do nothing. show, both bind overloads' menu form and bindTheme serve
 * the menu registry; field, dismiss and terminal serve the dropdown host; bind(presentation,
 * theme) refreshes the sheet.
 */
package garravan.ui.common

import android.content.Context
import android.widget.FrameLayout
import androidx.core.util.Pools.SimplePool
import app.garravan.reverb.`MainActivity$$ExternalSyntheticLambda8`
import app.garravan.reverb.NativeCaptureContentView
import app.garravan.reverb.NativeCaptureUiOwner
import app.garravan.reverb.ReverbServiceLambda6
import app.garravan.reverb.viewEnvironment
import app.garravan.reverb.nativeui.CaptureSaveStatusView
import app.garravan.reverb.nativeui.NativeCaptureSheets
import app.garravan.reverb.nativeui.NativeMaterialButtonHost
import app.garravan.reverb.nativeui.NativeSettingsScreenContentLambda0
import app.garravan.reverb.nativeui.captureReleaseAll
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import garravan.ui.components.NativeActionSheet
import garravan.ui.components.NativeAnchoredDropdown
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeMenuAction
import garravan.ui.components.NativeMenuActionRole
import garravan.ui.components.NativeMenuOrigin
import garravan.ui.components.NativePathMorph
import garravan.ui.components.NativePopupMenu
import garravan.ui.components.NativeUiAppearance
import garravan.ui.reverb.CaptureClearProgressBody
import garravan.ui.reverb.`ExportContent$$ExternalSyntheticLambda0`
import garravan.ui.reverb.`IncidentBody$$ExternalSyntheticLambda0`
import garravan.ui.reverb.ReverbActionMenuHost
import garravan.ui.reverb.`ReverbActionMenuHost$$ExternalSyntheticLambda4`
import garravan.ui.reverb.ReverbActionMenuKind
import garravan.ui.reverb.ReverbClearProgressPresentation
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.`ReverbGlyphView$$ExternalSyntheticLambda4`
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbMenuAction
import garravan.ui.reverb.ReverbSheetActions
import garravan.ui.reverb.ReverbSheetButton
import garravan.ui.reverb.ReverbSheetButtonLambda4
import garravan.ui.reverb.ReverbTheme
import garravan.ui.reverb.bindReverbTheme
import garravan.ui.reverb.createReverbActionSheet
import garravan.ui.reverb.releaseSheetParts
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.unit.DensityWithConverter
import java.util.IdentityHashMap

class DropdownGroup : AutoCloseable {
  /**
   * Set once by close and never reset. field throws, and show and the sheet bind return early,
   * once it is true.
   */
  @JvmField var closed: Boolean = false
  // Selects which of the combined behaviours this instance carries.
  @JvmField val classId: Byte
  /**
   * Variant 3 keeps the cancel target handed to the button, variant 2 the theme that show reads
   * density, fonts and colours from (replaced by bindTheme), variant 1 the view's Context, and
   * variant 0 the callback it was given.
   */
  @JvmField var overlayHost: Any?
  @JvmField val inputAllowed: Any?
  @JvmField var theme: Any? = null
  /**
   * Variant 3 stores the cancel button, variant 2 the coroutine scope given to each popup menu,
   * and variant 0 the colours derived from the SlotHolder4; variant 1 leaves it null.
   */
  @JvmField var palette: Any? = null
  /**
   * Variant 3 stores the sheet actions, variant 2 the key-to-entry map, and variant 0 the dropdown
   * morph that is open, or null when none is.
   */
  @JvmField var current: Any? = null

  /**
   * Builds the sheet, its progress body and one cancel button, wires them together, and then runs
   * the same bind used for later updates, so the initial state and every refresh come from one
   * path.
   */
  constructor(
    view: NativeCaptureContentView,
    theme: ReverbTheme,
    presentation: ReverbClearProgressPresentation,
    overlayHost: () -> Unit,
  ) {
    this.classId = 3
    this.overlayHost = overlayHost
    val sheet: NativeActionSheet = createReverbActionSheet(view, theme, presentation.title, `ExportContent$$ExternalSyntheticLambda0`(29) as () -> Unit)
    this.inputAllowed = sheet
    val sheetContext = sheet.contentContext
    val content = CaptureClearProgressBody(sheetContext, theme, presentation)
    this.theme = content
    val button = ReverbSheetButton(view.context, sheet.contentContext, theme, false, presentation.cancelLabel, overlayHost, ReverbIcon.Close)
    this.palette = button
    val actions = ReverbSheetActions(view.context, sheetContext, theme, listOf(button))
    this.current = actions
    val dismissalAllowed = `ExportContent$$ExternalSyntheticLambda0`(18) as () -> Boolean
    // The admission flag and predicate are both set before refreshDismissalAdmission, so the
    // refresh reads the new values.
    sheet.hasDismissalAdmission = true
    sheet.dismissalAllowed = dismissalAllowed
    sheet.refreshDismissalAdmission()
    sheet.setContent(content, actions, listOf(actions.hitLayout))
    this.bind(presentation, theme)
  }

  /**
   * Starts with an empty registry; show creates menus lazily, one session per key.
   */
  constructor(
    overlayHost: ReverbTheme,
    inputAllowed: ReverbActionMenuKind,
    theme: MonotonicFrameClock,
    palette: CoroutineScope,
  ) {
    this.classId = 2
    this.overlayHost = overlayHost
    this.inputAllowed = inputAllowed
    this.theme = theme
    this.palette = palette
    // IdentityHashMap compares keys by reference, so two equal but distinct key objects get
    // separate entries and separate menus.
    this.current = IdentityHashMap<Any, ReverbActionMenuHost.Entry>()
  }

  /**
   * Builds both parts eagerly; the save-status view gets owner::cancelExport as its cancel
   * callback, and palette and current stay null.
   */
  constructor(
    view: NativeCaptureContentView,
    environment: ReverbEnvironment,
    owner: NativeCaptureUiOwner,
    host: NativeMaterialButtonHost,
    scope: CoroutineScope,
  ) {
    this.classId = 1
    val context = view.context
    this.overlayHost = context
    this.inputAllowed = NativeCaptureSheets(view, owner)
    this.theme = CaptureSaveStatusView(context, environment.viewEnvironment(), host, scope, owner::cancelExport)
  }

  constructor(theme: SlotHolder4, overlayHost: () -> Any?, inputAllowed: `MainActivity$$ExternalSyntheticLambda8`) {
    this.classId = 0
    this.overlayHost = overlayHost
    this.inputAllowed = inputAllowed
    this.theme = theme
    this.palette = DropdownGroupKt.dropdownColors(theme)
  }

  /**
   * Rebuilds a session's rows. Each call increments session.actionGeneration and passes the new
   * value, together with key, entry and session, to every action's click handler, so handlers from
   * different binds of the same session carry different generations.
   */
  fun bind(key: Any, entry: ReverbActionMenuHost.Entry, session: ReverbActionMenuHost.Session, actions: List<*>) {
    val generation = ++session.actionGeneration
    val menu = session.window
    val menuActions = (actions as List<ReverbMenuAction>).map { action ->
      val role = if (action.isDestructive) {
        NativeMenuActionRole.DESTRUCTIVE
      } else if (this.inputAllowed === ReverbActionMenuKind.INCIDENTS) {
        NativeMenuActionRole.MUTED_ICON
      } else {
        NativeMenuActionRole.NORMAL
      }
      NativeMenuAction(action.label, action.icon, role, action.enabled, `ReverbActionMenuHost$$ExternalSyntheticLambda4`(action, this, key, entry, session, generation) as () -> Unit)
    }
    // Wraps each action again, with label, icon, role and enabled unchanged, so that its click
    // runs through DropdownGroupLambda0 mode 24 together with the menu.
    val windowActions = menuActions.map { action ->
      NativeMenuAction(action.label, action.icon, action.role, action.enabled, DropdownGroupLambda0(menu, action, 24) as () -> Unit)
    }
    // The render closure is stored on the menu before it runs, so bindTheme can run it again after
    // changing the palette. refreshRows then updates the input rows.
    val render = DropdownGroupLambda0(menu, windowActions, 25) as () -> Unit
    menu.render = render
    render.invoke()
    menu.input.refreshRows()
  }

  /**
   * Stores the theme for menus that show creates later. It then repaints every entry that has a
   * live session by setting the new palette and running the render closure that bind stored;
   * entries without a session are skipped.
   */
  fun bindTheme(theme: ReverbTheme) {
    this.overlayHost = theme
    val sessions = (this.current as IdentityHashMap<*, ReverbActionMenuHost.Entry>).values.mapNotNull { it.session }
    for (session in sessions) {
      val window = session.window
      window.palette = theme.palette as NativeColorScheme
      window.render.invoke()
    }
  }

  override fun close() {
    when (this.classId.toInt()) {
      0 -> {
        if (!this.closed) {
          this.closed = true
          this.dismiss()
        }
      }
      1 -> {
        if (!this.closed) {
          this.closed = true
          // Both close references go to captureReleaseAll in a single call.
          captureReleaseAll(listOf((inputAllowed as NativeCaptureSheets)::close, (theme as CaptureSaveStatusView)::close))
        }
      }
      2 -> {
        val entries = this.current as IdentityHashMap<*, ReverbActionMenuHost.Entry>
        if (!this.closed) {
          this.closed = true
          // Sessions are collected and the map is cleared before any session closes, so the
          // registry is already empty while they close.
          val sessions = entries.values.mapNotNull { it.session }
          entries.clear()
          // Every session is closed even when earlier ones throw. The first failure is rethrown
          // after the loop, and later ones are attached to it as suppressed. For example, if
          // sessions A and C throw, A's exception is thrown with C's attached.
          var failure: Throwable? = null
          for (session in sessions) {
            try {
              session.close()
            } catch (e: Throwable) {
              val first = failure
              if (first == null) {
                failure = e
              } else {
                first.addSuppressed(e)
              }
            }
          }
          val finalFailure = failure
          if (finalFailure != null) {
            throw finalFailure
          }
        }
      }
      else -> {
        if (!this.closed) {
          this.closed = true
          // Dismisses the sheet and closes the actions and the body, all passed to
          // releaseSheetParts together.
          releaseSheetParts(listOf((inputAllowed as NativeActionSheet)::dismiss, (current as ReverbSheetActions)::close, (theme as CaptureClearProgressBody)::close))
        }
      }
    }
  }

  /**
   * Returns at once when no dropdown is open. Otherwise it closes the dropdown window and then
   * runs terminal for the same morph even if closing threw, so current is cleared and the field
   * collapses either way. A close failure is rethrown, with any terminal failure suppressed.
   */
  fun dismiss() {
    val current = this.current as NativePathMorph? ?: return
    val dropdown = current.targetContours as NativeAnchoredDropdown
    var failure: Throwable?
    try {
      dropdown.close()
      failure = null
    } catch (e: Throwable) {
      failure = e
    }
    try {
      this.terminal(current)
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
  }

  /**
   * Throws IllegalStateException once the group is closed; otherwise returns a new field tied to
   * this group.
   */
  fun field(context: Context, content: DropdownContent, source: NativeSettingsScreenContentLambda0, onSelected: Function1<Any?, Unit>): DropdownField {
    if (!(this.closed == false)) {
      throw IllegalStateException("Check failed.".toString())
    }
    return DropdownField(context, this, content, source, onSelected)
  }

  /**
   * Opens or refreshes the menu for key. A session on the same anchor is reused: its dismiss
   * callback, origin and rows are replaced, and it is expanded again. A session on a different
   * anchor is detached from the entry and closed. A new popup menu is then built from the current
   * theme, the entry's scroll, and the frame clock and scope given at construction.
   */
  fun show(key: Any, anchor: FrameLayout, actions: List<*>, origin: NativeMenuOrigin, onDismissRequest: Function0<Unit>) {
    if (this.closed) {
      return
    }
    val entries = this.current as IdentityHashMap<Any, ReverbActionMenuHost.Entry>
    val entry = entries.getOrPut(key) { ReverbActionMenuHost.Entry() }
    val existing = entry.session
    if (existing != null) {
      val window = existing.window
      if (existing.anchor === anchor) {
        existing.onDismissRequest = onDismissRequest
        window.setOrigin(origin)
        this.bind(key, entry, existing, actions)
        window.expanded(true)
        return
      }
    }
    if (existing != null) {
      // The entry drops the old session before it closes, so the entry never points at a closed
      // session.
      entry.session = null
      existing.close()
    }
    // The menu's callbacks are created before the session exists, so they receive this Ref, which
    // is filled right after the session is built.
    val sessionRef = Ref.ObjectRef<ReverbActionMenuHost.Session>()
    val host = this.overlayHost as ReverbTheme
    val density = host.density as DensityWithConverter
    val appearance = host.appearance as NativeUiAppearance
    val typography = appearance.typography
    val fontResolver = host.fontResolver as SimplePool<*>
    val colors = host.palette as NativeColorScheme
    val scroll = entry.scroll
    val frameClock = this.theme as MonotonicFrameClock
    val scope = this.palette as CoroutineScope
    val anchoredPanel = appearance.modals.anchoredPanel
    val menu = NativePopupMenu(
      anchor, density, typography, fontResolver, colors, scroll, frameClock, scope, anchoredPanel,
      ReverbSheetButtonLambda4(this, key, entry, sessionRef, 9),
      ReverbServiceLambda6(entry, sessionRef, this, 29),
    )
    val session = ReverbActionMenuHost.Session(anchor, menu)
    sessionRef.element = session
    session.onDismissRequest = onDismissRequest
    // The entry points at the new session before bind runs, so the handlers that bind creates find
    // it there.
    entry.session = session
    try {
      this.bind(key, entry, session, actions)
      menu.setOrigin(origin)
      menu.show()
    } catch (e: Throwable) {
      // The entry is cleared only if it still holds the session created here. That session is then
      // closed, any close failure is attached to the original error, and the original is rethrown.
      val current = entry.session
      val created = sessionRef.element
      if (current === created) {
        entry.session = null
      }
      try {
        created.close()
      } catch (closeFailure: Throwable) {
        e.addSuppressed(closeFailure)
      }
      throw e
    }
  }

  /**
   * Acts only while dropdown is still current, so a late call for an older morph changes nothing.
   * When the morph has an endpoint tint, its endpoint field is collapsed and re-rendered.
   */
  fun terminal(dropdown: NativePathMorph) {
    if (this.current === dropdown) {
      this.current = null
      if (dropdown.hasEndpointTint) {
        val endpoint = dropdown.endpoint as DropdownField
        endpoint.expanded = false
        endpoint.render()
      }
    }
  }

  /**
   * Does nothing after close. Otherwise it applies the theme to the sheet and then updates the
   * title, the body, the actions' environment, and the cancel button's label, enabled state and
   * target.
   */
  fun bind(presentation: ReverbClearProgressPresentation, theme: ReverbTheme) {
    val sheet = this.inputAllowed as NativeActionSheet
    if (this.closed) {
      return
    }
    bindReverbTheme(sheet, theme)
    sheet.bind(presentation.title, `ReverbGlyphView$$ExternalSyntheticLambda4`(1) as () -> Unit)
    (this.theme as CaptureClearProgressBody).bind(presentation, theme)
    (this.current as ReverbSheetActions).bindEnvironment(theme)
    (this.palette as ReverbSheetButton).bind(presentation.cancelLabel, presentation.canCancel, this.overlayHost as () -> Unit)
  }
}
