package app.garravan.reverb

import kotlin.jvm.internal.Ref
import garravan.ui.components.NativeThemeMode

internal class NativeSettingsSectionsExternalSyntheticLambda4(
    private val sections: NativeSettingsSections,
    private val activation: Ref.ObjectRef<Any>,
    private val classId: Byte
) : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        when (classId.toInt()) {
            0 -> {
                val mode = value as NativeThemeMode
                val owner = sections.owner
                val element = activation.element
                // The NativeThemeMode ordinal maps 0, 1 and 2 to SYSTEM, LIGHT and DARK. Any other
                // ordinal throws.
                val themeMode = when (mode.ordinal) {
                    0 -> AppThemeMode.SYSTEM
                    1 -> AppThemeMode.LIGHT
                    2 -> AppThemeMode.DARK
                    else -> throw NoWhenBranchMatchedException()
                }
                var accepted = false
                if (owner.acceptsInput(element)) {
                    val snapshot = owner.snapshot
                    if (themeMode != snapshot.themeMode) {
                        // The depth counter stays raised while the snapshot edit and the theme
                        // preview run. The finally block lowers it again even when one of them
                        // throws, and notifyChanged runs only after it is back down.
                        owner.draftReconciliationDepth++
                        try {
                            owner.editSnapshot(snapshot.copy(themeMode = themeMode))
                            owner.draft.onThemePreview(themeMode)
                        } finally {
                            owner.draftReconciliationDepth--
                        }
                        owner.notifyChanged()
                    }
                    // Accepted means input was allowed, so choosing the current theme again still
                    // returns true.
                    accepted = true
                }
                return accepted
            }

            else -> {
                val mode = value as RetentionMode
                val owner = sections.owner
                val element = activation.element
                var accepted = false
                if (owner.acceptsInput(element)) {
                    val snapshot = owner.snapshot
                    // A retention choice returns true only when it differs from the current mode.
                    // Picking the same mode, or a refused input, returns false.
                    val change = if (snapshot.retentionMode != mode) SettingsRetentionModeChange(mode) else null
                    if (change != null) {
                        owner.editSnapshot(snapshot.copy(retentionMode = change.mode))
                        accepted = true
                    }
                }
                return accepted
            }
        }
    }
}
