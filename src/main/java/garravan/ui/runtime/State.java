/*
 * Minimal read-only contract: a single value getter, typed by T (raw users see Object).
 */
package garravan.ui.runtime;

public interface State<T> {
    T getValue();
}
