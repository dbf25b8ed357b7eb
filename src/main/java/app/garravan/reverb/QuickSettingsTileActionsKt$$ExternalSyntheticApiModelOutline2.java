/*
 * Empty abstract class that declares no members and cannot be instantiated.
 */
package app.garravan.reverb;

public abstract class QuickSettingsTileActionsKt$$ExternalSyntheticApiModelOutline2 {
}
