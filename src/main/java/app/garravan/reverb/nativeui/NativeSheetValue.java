/*
 * Names the two states a sheet can take, hidden or expanded.
 */
package app.garravan.reverb.nativeui;

public enum NativeSheetValue {
   HIDDEN,
   EXPANDED;
}
