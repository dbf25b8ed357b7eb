/*
 * Holds one tile's quick-save setting, rejecting at construction any slot outside 0..7, a
 * malformed revision or an out-of-range duration.
 */
package app.garravan.reverb

data class QuickSaveTileOption(
	val slot: Int,
	val revision: String,
	val buffer: ReverbService.BufferSlot,
	val amount: Int,
	val unit: QuickSaveUnit
) {
	init {
		require(slot in 0..7)
		require(quickSaveTileRevisionPattern.matches(revision))
		require(quickSaveTileSeconds(amount, unit) != null)
	}
}
