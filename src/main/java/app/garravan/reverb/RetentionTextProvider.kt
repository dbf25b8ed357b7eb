/*
 * Supplies the displayed one-shot retention text on each call: the time text in TIME retention
 * mode, otherwise the size text.
 */
package app.garravan.reverb

class RetentionTextProvider(private val sections: NativeSettingsSections) : () -> String? {
    override fun invoke(): String? {
        val state = sections.owner.draft.state.displayed
        return if (state.snapshot.retentionMode == RetentionMode.TIME) {
            state.oneShotTimeText
        } else {
            state.oneShotSizeText
        }
    }
}
