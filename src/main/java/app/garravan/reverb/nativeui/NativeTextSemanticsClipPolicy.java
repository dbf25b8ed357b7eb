package app.garravan.reverb.nativeui;

import android.view.View;

public interface NativeTextSemanticsClipPolicy {
  /// Reads the local clip for an ancestor.
  NativeTextSemanticsClip localClip(View ancestor);
}
