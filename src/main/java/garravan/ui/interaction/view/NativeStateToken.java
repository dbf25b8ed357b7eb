/*
 * Identifies one hover or focus state passed to enter and exit callbacks.
 */
package garravan.ui.interaction.view;

public final class NativeStateToken {
    public final Kind kind;

    public NativeStateToken(Kind kind) {
        this.kind = kind;
    }

    public enum Kind {
        HOVER,
        FOCUS,
    }
}
