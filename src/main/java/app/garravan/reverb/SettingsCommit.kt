/*
 * What a committed settings save settled on: the output format actually stored and the auto-start
 * flag now in force. The draft adopts both into its new baseline.
 */
package app.garravan.reverb

data class SettingsCommit(val format: ExportFormat, val autoStartAfterRestart: Boolean)
