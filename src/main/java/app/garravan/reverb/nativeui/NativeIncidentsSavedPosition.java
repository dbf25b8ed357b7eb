/*
 * Holds a list's current and pending saved positions and an entered flag, with no logic of its
 * own.
 */
package app.garravan.reverb.nativeui;

public final class NativeIncidentsSavedPosition {
    public NativeListSavedPosition current;
    public NativeListSavedPosition pending;
    public boolean entered;

    public NativeIncidentsSavedPosition() {
    }
}
