/*
 * Exposes one packed long value through get_RTNFnO0.
 */
package garravan.ui.components;

public interface NativeMinimumTouchTarget {
    long get_RTNFnO0();
}
