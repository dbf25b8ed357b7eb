/*
 * Builds a settings card with five audio dropdowns laid out as a channel row plus two paired rows
 * (sample format with sample rate, source with route), and ties each dropdown to a popup menu kept
 * in a shared SettingsAudioMenuHost. The constructor adds the three rows and calls bind once;
 * later calls to bind push new state and palette into every dropdown and then recompute row
 * visibility and dividers. Callbacks built in choice open, rebind or retire the menu session
 * stored in the host's sessions map under that dropdown's choice key.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.NativeColorScheme

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.NativeSettingsSections
import app.garravan.reverb.R
import garravan.ui.text.TextStyle
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.DensityWithConverter

/**
 * inputRoot is used only to build the interactions factory that all five dropdowns share.
 */
internal class SettingsAudioChoicesView(
  private val context: Context,
  private val bodySmall: TextStyle,
  private val bodyLarge: TextStyle,
  private val density: DensityWithConverter,
  private val resolver: PlatformFontResolver,
  state: SettingsAudioChoicesState,
  currentPalette: NativeColorScheme,
  private val popup: SettingsAudioMenuHost,
  selections: SettingsAudioSelections,
  inputRoot: () -> View?,
) : AutoCloseable {
  val view = ReverbGroupLayout(context, 16f)
  /**
   * This property must be set before the choice calls below, because choice reads it as the
   * starting palette of each dropdown; bind replaces it later.
   */
  private var currentPalette = currentPalette
  private val interactions = OnboardingNativeInteractionsFactory(inputRoot)
  /**
   * The second argument becomes the label function used when a popup menu session is bound for
   * this choice.
   */
  private val channel = choice(SettingsAudioChoice.CHANNELS, selections.channel)
  private val sampleFormat = choice(SettingsAudioChoice.SAMPLE_FORMAT, selections.sampleFormat)
  private val sampleRate = choice(SettingsAudioChoice.SAMPLE_RATE, selections.sampleRate)
  private val source = choice(SettingsAudioChoice.SOURCE, selections.source)
  private val route = choice(SettingsAudioChoice.ROUTE, selections.route)
  /**
   * Each pair holds two dropdowns in one row, which bind hides when both are gone.
   */
  private val samplePair = SettingsAudioChoicePair(context, sampleFormat, sampleRate)
  private val inputPair = SettingsAudioChoicePair(context, source, route)

  init {
    // Rows are added in this order, and the divider logic in bind assumes channel first, then the
    // sample pair, then the input pair.
    view.content.addView(
      channel,
      ReverbGroupLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ),
    )
    view.content.addView(
      samplePair,
      ReverbGroupLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ),
    )
    view.content.addView(
      inputPair,
      ReverbGroupLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ),
    )
    bind(state, currentPalette)
  }

  fun bind(state: SettingsAudioChoicesState, currentPalette: NativeColorScheme) {
    this.currentPalette = currentPalette
    val context = this.context
    // The label turns a constant name into a capitalised word, for example MONO becomes Mono.
    channel.bind(
      SettingsDropdownContent(
        title = context.getString(R.string.channel_mode_label),
        selected = state.channel,
        options = state.channels,
        label = { it.name.lowercase().replaceFirstChar { char -> char.titlecase() } },
      ),
      isExpanded = SettingsAudioChoice.CHANNELS in state.expanded,
      currentPalette = currentPalette,
    )
    sampleFormat.bind(
      SettingsDropdownContent(
        title = context.getString(R.string.sample_format_label),
        selected = state.sampleFormat,
        options = state.sampleFormats,
        label = { format -> context.getString(format.labelRes) },
      ),
      isExpanded = SettingsAudioChoice.SAMPLE_FORMAT in state.expanded,
      currentPalette = currentPalette,
    )
    sampleRate.bind(
      SettingsDropdownContent(
        title = context.getString(R.string.sample_rate_label),
        selected = state.sampleRate,
        options = state.sampleRates,
        label = NativeSettingsSections.Recording::recordingSampleRateLabel,
      ),
      isExpanded = SettingsAudioChoice.SAMPLE_RATE in state.expanded,
      currentPalette = currentPalette,
    )
    source.bind(
      SettingsDropdownContent(
        title = context.getString(R.string.audio_source_label),
        selected = state.source,
        options = state.sources,
        label = { it.label },
      ),
      isExpanded = SettingsAudioChoice.SOURCE in state.expanded,
      currentPalette = currentPalette,
    )
    route.bind(
      SettingsDropdownContent(
        title = context.getString(R.string.input_route_label),
        selected = state.route,
        options = state.routes,
        label = { context.getString(it.labelRes) },
      ),
      isExpanded = SettingsAudioChoice.ROUTE in state.expanded,
      currentPalette = currentPalette,
    )
    // Visibility is read only after all five binds above, since those binds may change it.
    val channelVisible = channel.visibility != View.GONE
    val sampleFormatVisible = sampleFormat.visibility != View.GONE
    val sampleRateVisible = sampleRate.visibility != View.GONE
    val sourceVisible = source.visibility != View.GONE
    val routeVisible = route.visibility != View.GONE
    // A pair row is hidden only when both of its dropdowns are gone.
    val sampleRow = sampleFormatVisible || sampleRateVisible
    val inputRow = sourceVisible || routeVisible
    samplePair.visibility = if (sampleRow) View.VISIBLE else View.GONE
    inputPair.visibility = if (inputRow) View.VISIBLE else View.GONE
    // A leading divider is drawn on sample rate only when sample format sits beside it, and redraw
    // is requested only when the flag actually changes.
    if (sampleRate.dividerAtStart != sampleFormatVisible) {
      sampleRate.dividerAtStart = sampleFormatVisible
      sampleRate.invalidate()
    }
    if (route.dividerAtStart != sourceVisible) {
      route.dividerAtStart = sourceVisible
      route.invalidate()
    }
    // dividerTop is a layout parameter, so a change needs requestLayout rather than invalidate.
    val sampleParams = samplePair.layoutParams as ReverbGroupLayout.LayoutParams
    if (sampleParams.dividerTop != channelVisible) {
      sampleParams.dividerTop = channelVisible
      samplePair.requestLayout()
    }
    val inputParams = inputPair.layoutParams as ReverbGroupLayout.LayoutParams
    // The input row gets a top divider if any row is shown above it; with the channel gone but the
    // sample row visible, the sample row has no top divider while the input row still has one.
    val inputDividerTop = channelVisible || sampleRow
    if (inputParams.dividerTop != inputDividerTop) {
      inputParams.dividerTop = inputDividerTop
      inputPair.requestLayout()
    }
    view.setPalette(currentPalette.surfaceContainerLow, currentPalette.border)
  }

  /**
   * Builds one dropdown whose layout and select callbacks manage the popup session for the given
   * choice.
   */
  private fun <T> choice(
    choice: SettingsAudioChoice,
    label: (T) -> String,
  ) =
    SettingsAudioDropdownView(
      context = context,
      metaStyle = bodySmall,
      valueStyle = bodyLarge,
      density = density,
      resolver = resolver,
      currentPalette = currentPalette,
      interactions = interactions,
      onLayout = { anchor, content ->
        if (!popup.closed) {
          // With zero or one option there is no menu, so any open session is retired and the saved
          // scroll state is dropped, and a later menu starts at offset 0.
          if (content.options.isEmpty() || content.options.size == 1) {
            popup.sessions[choice]?.let { session ->
              popup.retire(choice, session)
            }
            popup.scrollStates.remove(choice)
          } else {
            // With several options an existing session is kept only if it belongs to this exact
            // anchor view; otherwise it is retired. With no session, layout opens nothing.
            val session = popup.sessions[choice]
            if (session != null) {
              if (session.anchor === anchor) {
                popup.bindSession(choice, session, content, label)
              } else {
                popup.retire(choice, session)
              }
            }
          }
        }
      },
      onSelect = { anchor, content ->
        with(popup) {
          // Selecting while the host is closed throws IllegalStateException.
          check(!closed)
          val existing = sessions[choice]
          // Selecting again from the same anchor reuses the open window, rebinding its content and
          // expanding it instead of building a new one.
          if (existing?.anchor === anchor) {
            bindSession(choice, existing, content, label)
            existing.window.expanded(true)
            publishExpanded(choice, true)
          } else {
            existing?.let { retire(choice, it) }
            // Scroll state outlives sessions and is keyed by choice, so a reopened menu keeps its
            // position; the first open starts at 0.
            val scroll =
              scrollStates[choice] ?: NativeVerticalScrollState(0).also { scrollStates[choice] = it }
            lateinit var input: SettingsMenuPointerBinding
            val viewContent =
              SettingsMenuContent(
                context = anchor.context,
                density = density,
                style = style,
                resolver = resolver,
                palette = palette,
                scrollState = scroll,
                frameClock = frames,
                scope = scope,
              )
            input =
              SettingsMenuPointerBinding(content = viewContent, density = density)
            // session is lateinit because the onGone callback captures it before it is assigned.
            // That callback removes the map entry only if it still holds this session, so a newer
            // session for the same choice stays registered.
            lateinit var session: SettingsAudioMenuHost.Session
            val window =
              SettingsMenuWindow(
                anchor,
                viewContent,
                density,
                frames,
                scope,
                input,
                onDismissRequest = { dismiss(choice) },
                onGone = {
                  if (sessions[choice] === session) {
                    sessions.remove(choice)
                  }
                },
              )
            session =
              SettingsAudioMenuHost.Session(anchor, viewContent, input, window)
            // The session is registered before show, so the failure path below can find it and
            // unregister it.
            sessions[choice] = session
            try {
              bindSession(choice, session, content, label)
              window.show()
              publishExpanded(choice, true)
            } catch (throwable: Throwable) {
              if (sessions[choice] === session) {
                sessions.remove(choice)
              }
              try {
                session.close()
              } catch (suppressed: Throwable) {
                throwable.addSuppressed(suppressed)
              }
              throw throwable
            }
          }
        }
      },
    )

  /**
   * Only the five dropdowns are closed here; sessions stay in the host's map.
   */
  override fun close() {
    channel.close()
    sampleFormat.close()
    sampleRate.close()
    source.close()
    route.close()
  }
}
