/*
 * Wraps a NativeDropdown for one settings field. Its title and value paragraphs and its arrow icon
 * are built from the group's theme and palette. bind reapplies grain intensity, typography and the
 * arrow's localized description, redraws, and then checks whether the group's open overlay belongs
 * to this field. The overlay is kept, with its path moved to the new selection, only when input is
 * allowed and the direction, label, options, option labels and selection all still match;
 * otherwise the group dismisses it. Selections reach onSelected only until close, which dismisses
 * an overlay this field owns and closes the native view.
 */
package garravan.ui.common

import android.content.Context
import android.os.LocaleList
import android.view.View
import android.widget.FrameLayout

import androidx.core.util.Pools

import app.garravan.reverb.`MainActivity$$ExternalSyntheticLambda8`
import app.garravan.reverb.R
import app.garravan.reverb.nativeui.NativeSettingsScreenContentLambda0

import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.animation.view.transitionForegroundInk
import garravan.ui.components.NativeAnchoredDropdown
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeDropdown
import garravan.ui.components.NativeDropdownColors
import garravan.ui.components.NativePathMorph
import garravan.ui.components.NativeUiAppearance
import garravan.ui.components.createDropdownIcon
import garravan.ui.foundation.MutatorMutex
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter

/**
 * One settings field and its dropdown trigger. The group's open overlay
 * survives a rebind only while it still matches this field.
 */
class DropdownField(
    context: Context,
    val group: DropdownGroup,
    var content: DropdownContent,
    noiseBitmap: NativeSettingsScreenContentLambda0,
    var onSelected: ((Any?) -> Unit)?,
) : AutoCloseable {
    val native: NativeDropdown
    val titleRole = NativeTypographyRole.BODY_SMALL
    val valueRole = NativeTypographyRole.BODY_LARGE
    var closed = false
    var expanded = false
    /**
     * The locales the arrow's content description was last resolved for; null makes the first bind
     * always set it.
     */
    var descriptionLocales: LocaleList? = null

    init {
        val palette = group.palette as NativeDropdownColors
        val arrow: MutatorMutex =
            createDropdownIcon(
                context,
                palette.muted,
            )
        val title = group.theme as SlotHolder4
        val value = group.theme as SlotHolder4
        native =
            NativeDropdown(
                context = context,
                title = ParagraphView(
                    context,
                    (title.mMetadataList as NativeUiAppearance).typography[titleRole],
                    title.mRootNode as DensityWithConverter,
                    title.mTypeface as Pools.SimplePool<*>,
                    (title.mEmojiCharArray as NativeColorScheme).onSurfaceVariant
                ),
                selected = ParagraphView(
                    context,
                    (value.mMetadataList as NativeUiAppearance).typography[valueRole],
                    value.mRootNode as DensityWithConverter,
                    value.mTypeface as Pools.SimplePool<*>,
                    (value.mEmojiCharArray as NativeColorScheme).onSurface
                ),
                arrow = arrow,
                colors = palette,
                accessibilityOpen = { open(native, this.content) },
                onBinding = { _, _ -> },
                open = { row, shown -> open(row, shown) },
                foregroundColor = { view: ViewColorTransition, from: Int, to: Int ->
                    transitionForegroundInk(view, from, to)
                },
            )
        // Runs once at construction so the first content gets grain intensity, typography, the
        // description and a render.
        bind(content)
    }

    override fun close() {
        // Repeated calls return here, so the cleanup below runs at most once.
        if (closed) return
        closed = true
        onSelected = null

        var result: Throwable? = null

        try {
            // The group's overlay is dismissed only when this field owns it, so closing one field
            // leaves another field's open overlay alone.
            val current = group.current as NativePathMorph?
            if (current?.endpoint === this) {
                group.dismiss()
            }
        } catch (e: Throwable) {
            result = e
        }

        try {
            // Runs even if dismissing failed; the first failure is rethrown after both steps.
            native.close()
        } catch (e: Throwable) {
            if (result == null) {
                result = e
            } else if (e !== result) {
                result.addSuppressed(e)
            }
        }

        if (result != null) {
            throw result
        }
    }

    fun render() {
        if (closed) return

        native.bind(
            dropdown = content,
            expanded = expanded,
            colors = group.palette as NativeDropdownColors,
            visible =
                content.options.size >
                        1,
        )
    }

    /**
     * Opens the group's anchored dropdown over [anchor] for [shown]. Any open overlay is dismissed
     * first; the new one becomes group.current, and its selections reach onSelected through
     * the selection step below.
     */
    fun open(anchor: NativeDropdown, shown: DropdownContent) {
        if (closed) return
        // The list goes over the whole screen: into the activity's content frame, above the main
        // screen's layers (which draw by translationZ and take input only for their own panels).
        val root = (group.overlayHost as () -> Any?).invoke() as? View ?: return
        val host = root.rootView.findViewById<FrameLayout>(android.R.id.content) ?: return
        group.dismiss()
        val theme = group.theme as SlotHolder4
        val dropdown = NativeAnchoredDropdown(
            anchor.context,
            host,
            theme.mMetadataList as NativeUiAppearance,
            theme.mEmojiCharArray as NativeColorScheme,
            theme.mRootNode as DensityWithConverter,
            theme.mTypeface as Pools.SimplePool<*>,
            group.palette as NativeDropdownColors,
        )
        val labels = LinkedHashMap<Any?, CharSequence?>()
        for (option in shown.options) labels[option] = shown.optionLabel(option)
        val morph = NativePathMorph(this, dropdown, shown.label, shown.options, labels, shown.selected)
        group.current = morph
        val opened = dropdown.open(
            anchor,
            shown,
            { isOpen ->
                if (isOpen) {
                    morph.hasEndpointTint = true
                    expanded = true
                    render()
                } else {
                    group.terminal(morph)
                }
            },
            { if (group.current === morph) group.dismiss() },
            { value ->
                // The same step as DropdownGroupLambda1 case 0: a stale morph does nothing; the
                // current one stores and reports the selection only while input is allowed and the
                // anchor is enabled and shown, and is dismissed otherwise.
                if (group.current === morph) {
                    if ((group.inputAllowed as `MainActivity$$ExternalSyntheticLambda8`).invoke() as Boolean &&
                        anchor.isEnabled && anchor.isShown
                    ) {
                        morph.paint = value
                        onSelected?.invoke(value)
                    } else {
                        group.dismiss()
                    }
                }
            },
        )
        if (!opened && group.current === morph) group.dismiss()
    }

    /**
     * Applies [next] and the current theme to the trigger. An open overlay
     * owned by this field is kept only while it still matches [next];
     * otherwise the group dismisses it.
     */
    fun bind(next: DropdownContent) {
        if (closed) return
        content = next
        val theme = group.theme as SlotHolder4
        val colors = theme.mEmojiCharArray as NativeColorScheme
        val appearance = theme.mMetadataList as NativeUiAppearance
        native.setNoiseIntensity(
            colors.surfacePreset?.foregroundGrain ?: 0f
        )
        val title = appearance.typography[titleRole]
        val selected = appearance.typography[valueRole]
        val density = theme.mRootNode as DensityWithConverter
        val fonts = theme.mTypeface as Pools.SimplePool<*>
        // Typography is pushed only while the native view is open; the description update below
        // has the same guard.
        if (!native.closed) {
            native.title.setTypography(
                title,
                density,
                fonts
            )
            native.selected.setTypography(
                selected,
                density,
                fonts
            )
        }
        val locales =
            native.resources.configuration.locales
        // The string is resolved again only when the configuration's LocaleList changes, so a
        // rebind with the same locales skips getString.
        if (descriptionLocales != locales) {
            val description =
                native.context.getString(
                    R.string.common_open_options
                )
            if (!native.closed) {
                (native.arrow.currentMutator as View).contentDescription =
                    description
            }
            descriptionLocales = locales
        }
        // Renders before the overlay check, so the trigger is current even if the overlay is then
        // dismissed.
        render()

        val options = next.options
        val selectedValue = next.selected
        val overlay =
            group.current as NativePathMorph?
        val ownedByField =
            if (overlay?.endpoint === this) {
                overlay
            } else {
                null
            }

        // No overlay, or one owned by another field: there is nothing to reconcile.
        if (ownedByField == null) return

        // Every condition must hold to keep the overlay. Either path or paint may equal the new
        // selection, so an overlay whose path already moved still matches.
        if ((group.inputAllowed as `MainActivity$$ExternalSyntheticLambda8`).invoke() as Boolean &&
            ownedByField.endpointTint ==
            native.layoutDirection &&
            ownedByField.target == next.label &&
            ownedByField.source == options &&
            options.all { entry ->
                (ownedByField.mirroredSource as LinkedHashMap<*, *>)[entry] ==
                        next.optionLabel(entry)
            } &&
            (ownedByField.path ==
                    selectedValue ||
                    ownedByField.paint ==
                    selectedValue)
        ) {
            // The overlay is kept and only its path moves to the new selection; its labels and
            // options were shown above to be unchanged.
            ownedByField.path = selectedValue
            return
        }

        // Any mismatch, including input not being allowed, closes the overlay instead of leaving
        // stale options on screen.
        group.dismiss()
    }
}
