package app.garravan.reverb

import android.view.View
import app.garravan.reverb.nativeui.SettingsQuickTilesView
import garravan.ui.reverb.settings.ReverbSettingsSection

internal class NativeSettingsSectionsTiles1(
    private val body: SettingsQuickTilesView,
    sections: NativeSettingsSections
) : ReverbSettingsSection {

    private val sections: NativeSettingsSections = sections

    private val view: SettingsQuickTilesView = body

    override fun getView(): View {
        return this.view
    }

    override fun bind() {
        val sections = this.sections
        val inputs = sections.tilesInputs()
        val environment = sections.environment()
        val tiles = this.body
        // Binding after close fails here with IllegalStateException, before any state is written
        // to the view.
        check(!tiles.closed)
        tiles.environment = environment
        tiles.owner.bind(inputs)
        tiles.render()
        sections.structureChanged()
    }

    override fun close() {
        this.body.close()
    }
}
