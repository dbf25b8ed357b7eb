/*
 * Minimal read-only contract: a single untyped value getter.
 */
package garravan.ui.runtime;

public interface State {
    Object getValue();
}
