/*
 * Wraps a row as a no-argument callback that reads the row's option each time it runs.
 */
package app.garravan.reverb.nativeui

// classId 0 runs the row's add action, any other value its delete action.
class QuickTileOptionRowAction(private val row: QuickTileOptionRow, private val classId: Byte) : () -> Unit {
    override fun invoke() {
        if((classId).toInt()==0) row.add(row.option) else row.delete(row.option)
    }
}
