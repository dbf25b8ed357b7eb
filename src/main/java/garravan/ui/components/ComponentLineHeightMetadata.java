/*
 * Lets a span name the ComponentLineHeightState that owns it.
 */
package garravan.ui.components;

public interface ComponentLineHeightMetadata {
    ComponentLineHeightState getOwner();
}
