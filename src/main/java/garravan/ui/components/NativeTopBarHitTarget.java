/*
 * Contract that NativeTopBarAction implements by reporting its surface's area and its corner
 * radius.
 */
package garravan.ui.components;

import org.jetbrains.annotations.NotNull;

/**
 * Top-bar views that report their touch area in their parent's coordinates.
 */
public interface NativeTopBarHitTarget {
    @NotNull NativeTopBarHitBounds hitBounds();
}
