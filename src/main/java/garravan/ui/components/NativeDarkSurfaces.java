/*
 * Three dark surface treatments, with ordinals 0 to 2 in listed order.
 */
package garravan.ui.components;

public enum NativeDarkSurfaces {
		GRAY,
		TINTED,
		AMOLED,
}
