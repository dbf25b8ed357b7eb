package app.garravan.reverb;

/** Holds a settings draft that is waiting to be restored. */
public final class SettingsDraftRestoration {
    /**
     * Null when no draft is waiting.
     */
    public SettingsUiDraft pending;
}
