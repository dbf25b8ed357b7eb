package app.garravan.reverb

import kotlin.jvm.internal.Ref
import kotlin.math.roundToLong

internal class NativeSettingsSectionsRetention1ExternalSyntheticLambda1(
    private val retentionMode: RetentionMode,
    private val sections: NativeSettingsSections,
    private val activation: Ref.ObjectRef<Any>,
    private val classId: Byte
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (classId.toInt()) {
            0 -> {
                val text = value as String
                if (retentionMode == RetentionMode.TIME) {
                    val owner = sections.owner
                    val element = activation.element
                    val draft = owner.draft
                    if (owner.acceptsInput(element)) {
                        // The field's error is cleared on every edit, before the new text is
                        // parsed.
                        owner.errors = owner.errors.copy(oneShotTime = null)
                        val displayed = draft.state.displayed
                        val snapshot = displayed.snapshot
                        // A null result means the text did not parse. The old seconds then stay in
                        // the snapshot, while the typed text is still kept for display.
                        val seconds = parseRetentionTimeSeconds(text)
                        draft.edited(
                            displayed.copy(
                                snapshot = snapshot.copy(
                                    oneShotRetentionTime = seconds ?: displayed.snapshot.oneShotRetentionTime
                                ),
                                oneShotTimeText = text
                            ),
                            false
                        )
                    }
                } else {
                    val owner = sections.owner
                    val element = activation.element
                    val draft = owner.draft
                    if (owner.acceptsInput(element)) {
                        owner.errors = owner.errors.copy(oneShotSize = null)
                        val displayed = draft.state.displayed
                        // A negative parse result counts as unparsable, so the previous byte size
                        // is kept.
                        val mib = parseRetentionSizeMib(text)?.takeIf { it.toDouble() >= 0.0 }
                        // Sizes of 2^43 MiB or more would overflow a Long byte count.
                        val sizeBytes = if (mib != null) {
                            // The MiB amount is multiplied by 1048576 and rounded. For example,
                            // 1.5 becomes 1572864 bytes and 0 becomes 0. Amounts at or above the
                            // limit become Long.MAX_VALUE.
                            val amount = mib.toDouble()
                            if (amount <= 0.0) {
                                0L
                            } else if (!(amount >= 8.796093022208E12)) {
                                (amount * 1.048576E06).roundToLong()
                            } else {
                                Long.MAX_VALUE
                            }
                        } else {
                            null
                        }
                        val snapshot = displayed.snapshot
                        draft.edited(
                            displayed.copy(
                                snapshot = snapshot.copy(
                                    oneShotRetentionSizeBytes = sizeBytes ?: snapshot.oneShotRetentionSizeBytes
                                ),
                                oneShotSizeText = text
                            ),
                            false
                        )
                    }
                }
            }

            else -> {
                val text = value as String
                if (retentionMode == RetentionMode.TIME) {
                    val owner = sections.owner
                    val element = activation.element
                    val draft = owner.draft
                    if (owner.acceptsInput(element)) {
                        // This works like the one-shot time edit, but it clears and writes the
                        // looping error, seconds and text.
                        owner.errors = owner.errors.copy(loopingTime = null)
                        val displayed = draft.state.displayed
                        val snapshot = displayed.snapshot
                        val seconds = parseRetentionTimeSeconds(text)
                        draft.edited(
                            displayed.copy(
                                snapshot = snapshot.copy(
                                    loopingRetentionTime = seconds ?: displayed.snapshot.loopingRetentionTime
                                ),
                                loopingTimeText = text
                            ),
                            false
                        )
                    }
                } else {
                    val owner = sections.owner
                    val element = activation.element
                    val draft = owner.draft
                    if (owner.acceptsInput(element)) {
                        owner.errors = owner.errors.copy(loopingSize = null)
                        val displayed = draft.state.displayed
                        // Negative or unparsable looping sizes fall back to the current byte
                        // value, the same as the one-shot branch.
                        val mib = parseRetentionSizeMib(text)?.takeIf { it.toDouble() >= 0.0 }
                        // Sizes of 2^43 MiB or more would overflow a Long byte count.
                        val sizeBytes = if (mib != null) {
                            // The conversion rules match the one-shot branch: for example, 2 MiB
                            // gives 2097152 bytes.
                            val amount = mib.toDouble()
                            if (amount <= 0.0) {
                                0L
                            } else if (!(amount >= 8.796093022208E12)) {
                                (amount * 1.048576E06).roundToLong()
                            } else {
                                Long.MAX_VALUE
                            }
                        } else {
                            null
                        }
                        val snapshot = displayed.snapshot
                        draft.edited(
                            displayed.copy(
                                snapshot = snapshot.copy(
                                    loopingRetentionSizeBytes = sizeBytes ?: snapshot.loopingRetentionSizeBytes
                                ),
                                loopingSizeText = text
                            ),
                            false
                        )
                    }
                }
            }
        }
    }
}
