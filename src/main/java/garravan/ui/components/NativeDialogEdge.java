/*
 * Two-value enum naming a top or a bottom edge.
 */
package garravan.ui.components;

public enum NativeDialogEdge {
  TOP,
  BOTTOM;

  NativeDialogEdge() {
  }
}
