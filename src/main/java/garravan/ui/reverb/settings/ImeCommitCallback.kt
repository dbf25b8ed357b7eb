/*
 * The callback through which a queued input connection reports back to its view (the argument is
 * what it reports); the view's block runs on each report.
 */
package garravan.ui.reverb.settings

internal class ImeCommitCallback(private val onReport: () -> Unit) : (Any?) -> Unit {
    override fun invoke(report: Any?) = onReport()
}
