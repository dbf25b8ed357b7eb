/*
 * Implements BringIntoViewSpec without overriding any of its methods.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.foundation.gestures.BringIntoViewSpec;

public final class NativeVerticalAccessibilityKt$nativeBringIntoViewSpec$2 implements BringIntoViewSpec {
}
