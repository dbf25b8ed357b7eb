/*
 * Builds a list row that shows one quick-save tile option. The public constructor takes the
 * appearance from the environment's theme and creates two icon buttons. The private constructor
 * then draws the tile bitmap and hands the bitmap and buttons to the row base class. The row
 * stores the add and delete callbacks so that QuickTileOptionRowAction can call them with the
 * current option.
 */
package app.garravan.reverb.nativeui

import android.content.Context

import app.garravan.reverb.QuickSaveTileOption
import app.garravan.reverb.quickSaveTileBitmap

import garravan.ui.components.NativeQuickTileRowView
import garravan.ui.components.NativeQuickTilesRecipe
import garravan.ui.components.NativeUiAppearance
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbStandardIconButtonView

/**
 * The theme's appearance must be a NativeUiAppearance, or the cast throws. Both buttons get the
 * same click lambda. The bitmap is drawn only once, from the option as passed in.
 */
class QuickTileOptionRow private constructor(context: Context, var option: QuickSaveTileOption, environment: ReverbEnvironment, appearance: NativeUiAppearance, val add: (QuickSaveTileOption) -> Unit, val delete: (QuickSaveTileOption) -> Unit, val pin: ReverbStandardIconButtonView, val remove: ReverbStandardIconButtonView) : NativeQuickTileRowView(context, environment, quickSaveTileBitmap(option.buffer, option.amount, option.unit, appearance.quickTiles), pin, remove) {
    /**
     * Starts as the same recipe the initial bitmap was drawn with.
     */
    var iconRecipe: NativeQuickTilesRecipe = appearance.quickTiles

    /** Asks for the current option's tile to be added, or set up when already added. */
    fun requestPin() = add(option)

    /** Asks for the current option's tile to be deleted. */
    fun requestDelete() = delete(option)

    // The same two button views are handed to the row layout and kept as pin/remove.
    constructor(context: Context, option: QuickSaveTileOption, environment: ReverbEnvironment, lambda: () -> Unit, add: (QuickSaveTileOption) -> Unit, delete: (QuickSaveTileOption) -> Unit) : this(context, option, environment, environment.theme.appearance as NativeUiAppearance, add, delete, ReverbStandardIconButtonView(context, environment, lambda), ReverbStandardIconButtonView(context, environment, lambda))
}
