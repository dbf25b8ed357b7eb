/*
 * One action button of a Reverb action sheet, joined into the sheet's merged action row. The
 * primary action uses the accent text recipe, a secondary one the neutral text recipe and a
 * destructive one the error text recipe; an optional icon leads the label. Colours, typography and
 * density follow the theme given to bindEnvironment. hitLayout routes clicks through the sheet's
 * pointer owner, or through the screen's material-button host for a button outside a sheet.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Typeface
import android.view.View
import app.garravan.reverb.nativeui.NativeMaterialButtonHost
import androidx.core.util.Pools
import garravan.ui.components.NativeActionSheetContentContext
import garravan.ui.components.NativeButtonInputPolicy
import garravan.ui.components.NativeButtonRecipe
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeMaterialButtonView
import garravan.ui.components.NativeUiAppearance
import garravan.ui.components.forMergedActions
import garravan.ui.input.phase.NativeClickPhaseNode
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.unit.DensityWithConverter

@Suppress("UNCHECKED_CAST")
internal class ReverbSheetButton private constructor(
    context: Context,
    private var theme: ReverbTheme,
    primary: Boolean,
    text: String,
    onClick: () -> Unit,
    icon: ReverbIcon?,
    destructive: Boolean,
    inputRoot: () -> Any?,
    interestedParent: Function1<*, *>,
    hit: (View, List<NativeViewPhasePointerNode>) -> NativeViewPointerHitLayout,
) : NativeMaterialButtonView(
    context,
    sheetRecipe(theme, primary, destructive),
    theme.density as DensityWithConverter,
    theme.fontResolver as Pools.SimplePool<Typeface>,
    NativeButtonInputPolicy(inputRoot),
    onClick,
) {
    /** A button of an action sheet: input root, parent interest and hit layout come from the sheet. */
    constructor(
        context: Context,
        host: NativeActionSheetContentContext,
        theme: ReverbTheme,
        primary: Boolean = false,
        text: String,
        onClick: () -> Unit,
        icon: ReverbIcon? = null,
        destructive: Boolean = false,
    ) : this(context, theme, primary, text, onClick, icon, destructive, { host.inputRoot }, host.interestedParent, { view, nodes -> host.hit(view, nodes) })

    /** A button on a screen (Home's permission placeholder), joined through its material-button host. */
    constructor(
        context: Context,
        host: NativeMaterialButtonHost,
        theme: ReverbTheme,
        primary: Boolean = false,
        text: String,
        onClick: () -> Unit,
    ) : this(context, theme, primary, text, onClick, null, false, { host.inputRoot }, host.interestedParent, { view, nodes -> host.hit(view, nodes) })

    /** The view that carries the button's merged accessibility node: the button itself. */
    val accessibilitySemanticView: View get() = this

    private val leadingIcon = icon
    private var currentLabel = text
    private var enabledState = true

    val hitLayout: NativeViewPointerHitLayout = hit(
        this,
        listOf(NativeClickPhaseNode(this, nativeClickEndpoint, interestedParent)),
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
