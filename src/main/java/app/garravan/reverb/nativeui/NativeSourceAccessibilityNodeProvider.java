/*
 * A one-argument function that can also take a snapshot of its nodes as an identity-keyed map.
 */
package app.garravan.reverb.nativeui;

import java.util.IdentityHashMap;

import kotlin.jvm.functions.Function1;

public interface NativeSourceAccessibilityNodeProvider extends Function1 {
   IdentityHashMap snapshotNodes();
}
