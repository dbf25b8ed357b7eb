/*
 * Holds a player lease together with its content; delegate refers to that same lease.
 */
package app.garravan.reverb.nativeui

class ReverbLibraryScreenContentListCreate(
    val lease: NativeLibraryPlayerLease,
    val content: ReverbLibraryScreenContent,
) {
    val delegate = lease
}
