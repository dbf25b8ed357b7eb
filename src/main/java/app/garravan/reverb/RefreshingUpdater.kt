/*
 * Stores each refreshing flag it receives on the controller.
 */
package app.garravan.reverb

private class RefreshingUpdater(
    private val controller: NativeLibraryController,
) : (Boolean) -> Unit {
    override fun invoke(isRefreshing: Boolean) {
        controller.isRefreshing = isRefreshing
    }
}
