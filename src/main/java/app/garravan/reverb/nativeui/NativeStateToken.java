package app.garravan.reverb.nativeui;

/// Opaque token for a piece of native state, tagged with its kind.
public final class NativeStateToken {
    /**
     * The kind is the only state; tokens compare by identity.
     */
    public final NativeStateToken$Kind kind;

    public NativeStateToken(final NativeStateToken$Kind kind) {
        this.kind = kind;
    }
}
