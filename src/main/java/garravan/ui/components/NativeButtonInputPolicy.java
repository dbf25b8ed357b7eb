/*
 * Reads a float input from inputRoot until that supplier throws SecurityException. From then on,
 * and for a null input, it reads revisionKey instead and turns its Boolean into 1.0 or 0.0. The
 * delayPressForParent flag holds the SecurityException switch across calls, so one failed read
 * affects every later read.
 */
package garravan.ui.components;

import kotlin.jvm.functions.Function0;

import garravan.ui.reverb.PlayerTrimButtons$$ExternalSyntheticLambda0;

public final class NativeButtonInputPolicy {
    public final Function0 revisionKey;
    public final Function0 inputRoot;
    public boolean delayPressForParent;

    public NativeButtonInputPolicy(Function0 inputRoot, PlayerTrimButtons$$ExternalSyntheticLambda0 revisionKey,
            boolean delayPressForParent) {
        this.inputRoot = inputRoot;
        this.revisionKey = revisionKey;
        this.delayPressForParent = delayPressForParent;
    }

    public float read() {
        if (!delayPressForParent) {
            try {
                // A null input (a RowIndication's scale may be null) falls back to revisionKey.
                Object input = inputRoot.invoke();
                if (input != null) {
                    return ((Number) input).floatValue();
                }
            } catch (SecurityException unused) {
                // The flag is never cleared, so every later read skips inputRoot entirely.
                delayPressForParent = true;
            }
        }
        return ((Boolean) revisionKey.invoke()).booleanValue() ? 1.0f : 0.0f;
    }

    public NativeButtonInputPolicy(Function0 inputRoot) {
        this(inputRoot, (Function0) () -> Boolean.FALSE);
    }

    /**
     * Leaves delayPressForParent false, so read tries inputRoot first.
     */
    public NativeButtonInputPolicy(Function0 inputRoot, Function0 revisionKey) {
        this.inputRoot = inputRoot;
        this.revisionKey = revisionKey;
    }
}
