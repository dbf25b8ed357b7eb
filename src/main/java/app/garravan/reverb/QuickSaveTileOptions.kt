/*
 * Decodes stored tile settings into validated options, maps slots to tile service classes and
 * converts a quick-save amount to seconds. Malformed input throws rather than being skipped, and
 * null storage yields no options.
 */
package app.garravan.reverb

val quickSaveTileRevisionPattern = Regex("[0-9a-f]{32}")

fun decodeQuickSaveTileOptions(stored: String?): List<QuickSaveTileOption> {
	if (stored == null) return emptyList()
	require(stored.length <= 1024) { "Quick-save tile settings exceed their limit" }
	val lines = stored.split('\n')
	// First line is the format version, followed by at most eight option lines.
	require(lines.first() == "1" && lines.size <= 9)
	val options = lines.drop(1).map { line ->
		val parts = line.split('|')
		require(parts.size == 5)
		// toInt and valueOf throw on malformed text, so one bad line fails the whole decode.
		val slot = parts[0].toInt()
		val revision = parts[1]
		val buffer = requireNotNull(ReverbService.BufferSlot.fromStorageCode(parts[2].toInt()))
		val amount = parts[3].toInt()
		val unit = QuickSaveUnit.valueOf(parts[4])
		QuickSaveTileOption(slot, revision, buffer, amount, unit)
	}
	val slots = options.map(QuickSaveTileOption::slot)
	// A duplicate slot or revision rejects the whole set, not just the later entry.
	require(slots.toSet().size == options.size)
	require(options.map(QuickSaveTileOption::revision).toSet().size == options.size)
	return options.sortedBy { it.slot }
}

fun quickSaveTileClass(slot: Int): Class<*> = when (slot) {
	0 -> LoopingQuickSaveTileService::class.java
	1 -> OneShotQuickSaveTileService::class.java
	2 -> QuickSaveTile3::class.java
	3 -> QuickSaveTile4::class.java
	4 -> QuickSaveTile5::class.java
	5 -> QuickSaveTile6::class.java
	6 -> QuickSaveTile7::class.java
	7 -> QuickSaveTile8::class.java
	else -> throw IllegalArgumentException("Invalid quick-save tile slot")
}

/**
 * Multiplying as Long keeps the product from wrapping; amount 90 with a unit of 60 seconds gives
 * 5400 and passes, while anything over 86,400 seconds or an amount above 999 yields null.
 */
fun quickSaveTileSeconds(amount: Int, unit: QuickSaveUnit): Int? = (amount.toLong() * unit.seconds).takeIf {
	amount in 1..999 && it in 1..86_400
}?.toInt()
