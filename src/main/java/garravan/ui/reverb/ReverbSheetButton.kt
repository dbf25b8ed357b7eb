/*
 * One action button of a Reverb action sheet, joined into the sheet's merged action row. The
 * primary action uses the accent text recipe, a secondary one the neutral text recipe and a
 * destructive one the error text recipe; an optional icon leads the label. Colours, typography and
 * density follow the theme given to bindEnvironment. hitLayout routes clicks through the sheet's
 * pointer owner.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Typeface
import androidx.core.util.Pools
import garravan.ui.components.NativeActionSheetContentContext
import garravan.ui.components.NativeButtonInputPolicy
import garravan.ui.components.NativeButtonRecipe
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeMaterialButtonView
import garravan.ui.components.NativeUiAppearance
import garravan.ui.components.forMergedActions
import garravan.ui.input.phase.NativeClickPhaseNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.unit.DensityWithConverter

@Suppress("UNCHECKED_CAST")
internal class ReverbSheetButton(
    context: Context,
    host: NativeActionSheetContentContext,
    private var theme: ReverbTheme,
    primary: Boolean = false,
    text: String,
    onClick: () -> Unit,
    icon: ReverbIcon? = null,
    destructive: Boolean = false,
) : NativeMaterialButtonView(
    context,
    sheetRecipe(theme, primary, destructive),
    theme.density as DensityWithConverter,
    theme.fontResolver as Pools.SimplePool<Typeface>,
    NativeButtonInputPolicy { host.inputRoot },
    onClick,
) {
    private val leadingIcon = icon
    private var currentLabel = text
    private var enabledState = true

    val hitLayout: NativeViewPointerHitLayout = host.hit(
        this,
        listOf(NativeClickPhaseNode(this, nativeClickEndpoint, host.interestedParent)),
    )

    init {
        bindIcon()
        bind(text, true, onClick)
    }

    private fun bindIcon() {
        val icon = leadingIcon ?: return
        val palette = theme.palette as NativeColorScheme
        setLeadingIcon(ReverbIconDrawable(icon, (theme.density as DensityWithConverter).density, palette.onSurface))
    }

    fun bind(label: String, isEnabled: Boolean, onClick: () -> Unit) {
        currentLabel = label
        enabledState = isEnabled
        action = onClick
        bind(label, isEnabled, (theme.palette as NativeColorScheme).buttonPalette, action = onClick)
    }

    /** A new theme rebinds typography and colours; the same instance changes nothing. */
    fun bindEnvironment(theme: ReverbTheme) {
        if (this.theme === theme) return
        this.theme = theme
        bindTypography(theme.density as DensityWithConverter, theme.fontResolver as Pools.SimplePool<Typeface>)
        bindIcon()
        bind(currentLabel, enabledState, action)
    }

    private companion object {
        fun sheetRecipe(theme: ReverbTheme, primary: Boolean, destructive: Boolean): NativeButtonRecipe {
            val buttons = (theme.appearance as NativeUiAppearance).buttons
            return forMergedActions(
                when {
                    destructive -> buttons.destructiveText
                    primary -> buttons.text
                    else -> buttons.neutralText
                },
            )
        }
    }
}
