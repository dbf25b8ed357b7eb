/*
 * The two states a sheet can be in: hidden or expanded.
 */
package garravan.ui.components;

public enum NativeSheetValue {
    HIDDEN,
    EXPANDED
}
