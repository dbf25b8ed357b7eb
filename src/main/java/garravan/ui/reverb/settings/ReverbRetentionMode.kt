/*
 * What the retention input limits a buffer by: its size or its duration.
 */
package garravan.ui.reverb.settings

enum class ReverbRetentionMode { SIZE, TIME }
