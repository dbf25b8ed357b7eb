/*
 * Stateless clip meaning no clipping, shared through INSTANCE.
 */
package garravan.ui.text.view;

public final class NativeTextSemanticsClip$Unclipped implements NativeTextSemanticsClip {
    public static final NativeTextSemanticsClip$Unclipped INSTANCE;

    static {
        INSTANCE = new NativeTextSemanticsClip$Unclipped();
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        // All instances are equal, so one created outside INSTANCE still matches it.
        if(!(other instanceof NativeTextSemanticsClip$Unclipped)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // A fixed hash keeps hashCode consistent with equals, which treats every instance alike.
        return -1052427094;
    }

    @Override
    public String toString() {
        return "Unclipped";
    }
}
