/*
 * Wraps a single NativeVerticalViewport as a private constructor property.
 */
package garravan.ui.scroll

internal class NativeVerticalViewportOwner(val viewport: NativeVerticalViewport)
