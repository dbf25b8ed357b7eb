/*
 * Keeps a home-screen scaffold's top bar in step with the current environment, navigation actions,
 * incident flag and insets. The public constructor builds the top bar from the main screen view
 * and passes it through the private constructor, and init applies the insets and binds the bar
 * once. After that, setEnvironment rebinds on a theme change and bindShell rebinds on a shell
 * change, each using the latest stored values.
 */
package app.garravan.reverb.nativeui

import android.content.Context

import app.garravan.reverb.NativeMainScreenView

import garravan.ui.components.NativeColorScheme
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbScaffold
import garravan.ui.reverb.ReverbScaffoldInsets

// The top bar is built once and handed both to the scaffold and to this view.
class ReverbHomeScaffoldView private constructor(
  context: Context,
  environment: ReverbEnvironment,
  private var navigation: ReverbAppTopBarActions,
  private var hasIncidents: Boolean,
  private var insets: ReverbScaffoldInsets,
  headerView: ReverbAppTopBarView,
) : ReverbScaffold(context, headerView, environment.theme.palette as NativeColorScheme, insets) {
  constructor(
    context: Context,
    environment: ReverbEnvironment,
    navigation: ReverbAppTopBarActions,
    hasIncidents: Boolean,
    insets: ReverbScaffoldInsets,
    view: NativeMainScreenView,
  ) : this(
    context = context,
    environment = environment,
    navigation = navigation,
    hasIncidents = hasIncidents,
    insets = insets,
    headerView = ReverbAppTopBarView(context, environment, view),
  )

  val topBar: ReverbAppTopBarView = headerView

  private var environment: ReverbEnvironment = environment

  /**
   * Kotlin runs initializers in declaration order, so topBar and environment are already assigned
   * when this block runs.
   */
  init {
    topBar.setActionInsets(insets.contentLeft, insets.contentRight)
    topBar.bind(this.environment, hasIncidents, navigation, this.insets.statusTop)
  }

  fun setEnvironment(environment: ReverbEnvironment) {
    this.environment = environment
    // The cast throws ClassCastException if the palette is not a NativeColorScheme.
    val palette = environment.theme.palette as NativeColorScheme
    backdrops.bindPage(backdrop, palette)
    topBar.bind(environment, hasIncidents, navigation, insets.statusTop)
    requestLayout()
  }

  fun bindShell(
    navigation: ReverbAppTopBarActions,
    hasIncidents: Boolean,
    insets: ReverbScaffoldInsets,
  ) {
    // Insets are reapplied only when they differ by !=, but the top bar is rebound on every call.
    if (this.insets != insets) {
      this.insets = insets
      topBar.setActionInsets(insets.contentLeft, insets.contentRight)
      setScaffoldInsets(insets)
    }
    this.navigation = navigation
    this.hasIncidents = hasIncidents
    topBar.bind(environment, hasIncidents, navigation, this.insets.statusTop)
  }
}
