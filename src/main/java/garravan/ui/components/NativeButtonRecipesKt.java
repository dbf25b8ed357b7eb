/*
 * Holds shared button styles and paints that are built once when the class initializes. Every
 * caller gets these same instances, so none of them may be changed per use.
 */
package garravan.ui.components;

public abstract class NativeButtonRecipesKt {
    public static final NativeMaterialButtonStyle filledSurface;
    public static final NativeMaterialButtonStyle textSurface;
    public static final NativeMaterialButtonStyle roundedIconSurface;
    public static final NativeMaterialButtonStyle joinedActionSurface;
    public static final NativeButtonPaint disabledFill;
    public static final NativeButtonPaint disabledText;
    public static final NativeButtonPaint accentText;
    public static final NativeButtonPaint enabledIcon;

    static {
        filledSurface = new NativeMaterialButtonStyle((byte) 24, 8, 58, 40, 19, 7, null, false, false, true);
        textSurface = new NativeMaterialButtonStyle((byte) 12, 8, 58, 40, 19, 7, null, false, false, true);
        // disabledFill uses CONTENT for its first two roles. The text and icon paints below all
        // start with TRANSPARENT and differ in the roles and final argument that follow.
        disabledFill = new NativeButtonPaint(NativeButtonColorRole.CONTENT, NativeButtonColorRole.CONTENT, null, 0.12f, 0.38f);
        disabledText = new NativeButtonPaint(NativeButtonColorRole.TRANSPARENT, NativeButtonColorRole.CONTENT, null, null, 0.38f);
        accentText = new NativeButtonPaint(NativeButtonColorRole.TRANSPARENT, NativeButtonColorRole.ACCENT,
                null, null, null, NativeButtonColorRole.ACCENT);
        enabledIcon = new NativeButtonPaint(NativeButtonColorRole.TRANSPARENT, NativeButtonColorRole.MUTED,
                null, null, null, NativeButtonColorRole.CONTENT);
        // These two styles are the only ones here with a non-null Float third argument, 14.0 and
        // 0.0 respectively.
        roundedIconSurface = new NativeMaterialButtonStyle((byte) 0, 8, 58, 40, 24, 7, Float.valueOf(14.0f), false, false, true);
        joinedActionSurface = new NativeMaterialButtonStyle((byte) 12, 8, 58, 40, 18, 7, Float.valueOf(0.0f), false, false, true);
    }
}
