package app.garravan.reverb

/**
 * Marks visible state dirty, then invalidates the controller.
 */
internal fun NativeLibraryController.onPendingDeletionsChanged() {
  // Marked dirty before invalidating so the next pass rebuilds visible rows.
  visibleDirty = true
  invalidate()
}
