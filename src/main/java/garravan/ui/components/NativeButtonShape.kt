/*
 * Outline shapes a Material button can take instead of its corner radius: PILL rounds the ends
 * fully.
 */
package garravan.ui.components

enum class NativeButtonShape { PILL }
