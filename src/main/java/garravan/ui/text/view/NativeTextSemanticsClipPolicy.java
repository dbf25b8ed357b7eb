/*
 * Supplies the semantics clip to apply for a given view.
 */
package garravan.ui.text.view;

import android.view.View;

public interface NativeTextSemanticsClipPolicy {
    NativeTextSemanticsClip localClip(View view);
}
