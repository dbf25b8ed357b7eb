package app.garravan.reverb

import android.view.View
import android.view.ViewGroup
import kotlin.jvm.internal.Ref
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeSettingsSelectorStyle
import garravan.ui.components.NativeThemeSelector
import garravan.ui.reverb.settings.ReverbSettingsBackgroundWarningView
import garravan.ui.reverb.settings.ReverbSettingsSection
import garravan.ui.reverb.settings.ReverbSettingsStorageSection
import garravan.ui.reverb.settings.ReverbSettingsStorageState
import garravan.ui.reverb.settings.ReverbThemeSelector
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter

/**
 * Only the three constructors below set classId and view. The view is the selector row for the
 * theme body and the body itself for the other two.
 */
internal class NativeSettingsSectionsTheme1 private constructor(
    private val classId: Int,
    private val body: AutoCloseable,
    private val sections: NativeSettingsSections,
    private val activation: Ref.ObjectRef<Any>,
    private val view: ViewGroup
) : ReverbSettingsSection {

    constructor(body: ReverbThemeSelector, sections: NativeSettingsSections, activation: Ref.ObjectRef<Any>) :
        this(0, body, sections, activation, body.row as NativeThemeSelector)

    constructor(body: ReverbSettingsStorageSection, sections: NativeSettingsSections, activation: Ref.ObjectRef<Any>) :
        this(2, body, sections, activation, body)

    constructor(body: ReverbSettingsBackgroundWarningView, activation: Ref.ObjectRef<Any>, sections: NativeSettingsSections) :
        this(1, body, sections, activation, body)

    override fun getView(): View {
        return this.view
    }

    override fun bind() {
        val sections = this.sections
        when (this.classId) {
            0 -> {
                val state = sections.owner.draft.state
                this.activation.element = state.activation
                val selector = this.body as ReverbThemeSelector
                val mode = state.displayed.snapshot.themeMode.toNativeThemeMode()
                val theme = sections.environment().theme
                val row = selector.row as NativeThemeSelector
                val settingsControls = (theme.palette as NativeColorScheme).settingsControls
                val density = theme.density as DensityWithConverter
                val fontResolver = theme.fontResolver
                // A closed row is left alone. Otherwise its title typography is reapplied when a
                // presentation exists, and then the mode and colours are bound.
                if (!row.closed) {
                    val presentation = row.presentation
                    if (presentation != null) {
                        (presentation.text as ParagraphView).setTypography(
                            (presentation.view as NativeSettingsSelectorStyle).sectionTitle,
                            density,
                            fontResolver
                        )
                    }
                    row.bind(mode, settingsControls, settingsControls.content, density.density)
                }
            }

            1 -> {
                this.activation.element = sections.owner.draft.state.activation
                val warning = this.body as ReverbSettingsBackgroundWarningView
                val environment = sections.environment()
                val owner = sections.owner
                // The warning gets the owner's battery optimisation, resume notification and
                // restart access flags as they are at bind time.
                warning.bind(
                    environment,
                    owner.batteryOptimizationRestricted,
                    owner.resumeNotificationBlocked,
                    owner.restartAccessMissing
                )
            }

            else -> {
                val state = sections.owner.draft.state
                this.activation.element = state.activation
                (this.body as ReverbSettingsStorageSection)
                    .bind(
                        sections.storageSectionState(state),
                        sections.environment()
                    )
                // The storage section reports a structure change after binding, as the recording
                // and tiles sections do.
                sections.structureChanged()
            }
        }
    }

    override fun close() {
        when (this.classId) {
            0 -> (this.body as ReverbThemeSelector).close()

            1 -> (this.body as ReverbSettingsBackgroundWarningView).close()

            else -> (this.body as ReverbSettingsStorageSection).close()
        }
    }
}
