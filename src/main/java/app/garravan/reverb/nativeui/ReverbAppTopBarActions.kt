/*
 * Groups top bar handlers; only back may be null.
 */
package app.garravan.reverb.nativeui

data class ReverbAppTopBarActions(
    val brand: () -> Unit,
    val incidents: () -> Unit,
    val settings: () -> Unit,
    val back: (() -> Unit)?,
)
