/*
 * Wraps a single NativeVerticalViewport as a private constructor property.
 */
package garravan.ui.scroll

class NativeVerticalViewportOwner(val viewport: NativeVerticalViewport)
