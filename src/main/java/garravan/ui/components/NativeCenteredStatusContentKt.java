/*
 * Default text style from which NativeCenteredStatusStyle builds its status text.
 */
package garravan.ui.components;

public abstract class NativeCenteredStatusContentKt {
    public static final NativeTextStyle defaultStatusText = new NativeTextStyle(20.0f, Float.valueOf(28.0f), 400, 0.0f, null, Boolean.FALSE, "sans-serif", null, false);
}
