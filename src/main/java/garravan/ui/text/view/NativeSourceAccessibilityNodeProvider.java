/*
 * A one-argument function that can also snapshot nodes into an identity-keyed map.
 */
package garravan.ui.text.view;

import android.view.View;

import java.util.IdentityHashMap;

import kotlin.jvm.functions.Function1;

public interface NativeSourceAccessibilityNodeProvider extends Function1<View, NativeSourceAccessibilityNode> {
    IdentityHashMap<View, NativeSourceAccessibilityNode> snapshotNodes();
}
