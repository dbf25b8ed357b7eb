package app.garravan.reverb.nativeui;

/**
 * Declares an abstract class with no members.
 */
public abstract class MenuBackApi33$$ExternalSyntheticApiModelOutline2 {
}
