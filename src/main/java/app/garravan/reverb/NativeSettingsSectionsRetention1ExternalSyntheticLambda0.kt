package app.garravan.reverb

internal class NativeSettingsSectionsRetention1ExternalSyntheticLambda0(
    private val sections: NativeSettingsSections,
    private val classId: Byte
) : () -> String {
    override fun invoke(): String {
        when (classId.toInt()) {
            0 -> {
                val displayed = sections.owner.draft.state.displayed
                return if (displayed.snapshot.retentionMode == RetentionMode.TIME) displayed.oneShotTimeText
                else displayed.oneShotSizeText
            }

            else -> {
                val displayed = sections.owner.draft.state.displayed
                return if (displayed.snapshot.retentionMode == RetentionMode.TIME) displayed.loopingTimeText
                else displayed.loopingSizeText
            }
        }
    }
}
