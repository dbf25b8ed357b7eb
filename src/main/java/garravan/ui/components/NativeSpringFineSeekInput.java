/*
 * An empty marker interface that declares no methods.
 */
package garravan.ui.components;

public interface NativeSpringFineSeekInput {
}
