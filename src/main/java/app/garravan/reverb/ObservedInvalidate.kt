package app.garravan.reverb

/**
 * Invalidates the controller after an observed row value changed.
 */
internal fun NativeLibraryController.observedInvalidate() {
  invalidate()
}
