/*
 * Mutable holder of public fields: an editor target, a delete target and two flags, all starting
 * at Java defaults (null, false).
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.QuickSettingsTileDeleteTarget;
import app.garravan.reverb.QuickSettingsTileEditorTarget;

public final class SettingsTileEditorPublication {
    public QuickSettingsTileEditorTarget target;
    public QuickSettingsTileDeleteTarget deleting;
    public boolean editorOpen;
    public boolean observed;

    public SettingsTileEditorPublication() {
    }
}
