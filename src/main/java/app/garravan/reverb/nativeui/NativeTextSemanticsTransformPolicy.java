package app.garravan.reverb.nativeui;

import android.view.View;

public interface NativeTextSemanticsTransformPolicy extends garravan.ui.text.view.NativeTextSemanticsTransformPolicy {
  /// Writes the ancestor's transform into `output` and reports whether it did.
  boolean populate_j3VH554(View ancestor, float[] output);
}
