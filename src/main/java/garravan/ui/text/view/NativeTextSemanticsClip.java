/*
 * Marker type for a semantics clip: either Rectangle bounds or Unclipped.
 */
package garravan.ui.text.view;

public interface NativeTextSemanticsClip {
}
