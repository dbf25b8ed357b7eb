/*
 * Takes a view and a float matrix and answers with a boolean.
 */
package garravan.ui.text.view;

import android.view.View;

public interface NativeTextSemanticsTransformPolicy {
    boolean populate_j3VH554(View view, float[] matrix);
}
