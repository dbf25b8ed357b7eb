/*
 * Declares no methods, so implementers carry only the type.
 */
package app.garravan.reverb.nativeui;

public interface LibraryListWorkObserver {
}
