/*
 * The close request a sheet's scrim runs when it is clicked.
 */
package garravan.ui.components

fun interface NativeActionSheetCloseAction {
    operator fun invoke()
}
