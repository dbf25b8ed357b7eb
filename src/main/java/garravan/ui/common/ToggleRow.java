/*
 * Builds a settings row from a title, an optional summary and a switch, and keeps it in step with
 * a ToggleState. The constructor reads appearance, density, paints and colors from the deps
 * holder, creates the views, and links both text views to paintedSurface. It then runs bind once;
 * later state changes go through bind again. close marks the row closed and closes the inner row,
 * after which bind changes nothing.
 */
package garravan.ui.common;

import androidx.core.util.Pools;
import android.content.Context;
import android.view.View;


import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeMaterialSwitchPalette;
import garravan.ui.components.NativeMaterialSwitchView;
import garravan.ui.components.NativeToggleRow;
import garravan.ui.components.NativeUiAppearance;
import garravan.ui.text.NativeTypographyRole;
import garravan.ui.text.TextStyle;
import garravan.ui.text.view.ParagraphView;
import garravan.ui.unit.DensityWithConverter;

public final class ToggleRow implements AutoCloseable {
    public final NativeToggleRow row;
    public final ParagraphView title;
    public final ParagraphView summary;
    public final NativeMaterialSwitchView switch_;
    public final NativeTypographyRole titleRole = NativeTypographyRole.BODY_LARGE;
    public final NativeTypographyRole summaryRole = NativeTypographyRole.BODY_SMALL;
    public final boolean muteDisabledLabel;
    public final Function1<View, Long> paintedSurface;
    public boolean closed;

    public ToggleRow(Context context, ToggleState state, SlotHolder4 deps, Function0<Unit> onClick,
              boolean muteDisabledLabel, Function1<View, Long> paintedSurface,
              Function1<Boolean, Unit> onToggle) {
        this.muteDisabledLabel = muteDisabledLabel;
        this.paintedSurface = paintedSurface;
        // The deps holder carries appearance, density, paints and color scheme in these four
        // fields; each cast throws if its field holds another type.
        NativeUiAppearance appearance = (NativeUiAppearance) deps.mMetadataList;
        DensityWithConverter density = (DensityWithConverter) deps.mRootNode;
        Pools.SimplePool paints = (Pools.SimplePool) deps.mTypeface;
        NativeColorScheme colors = (NativeColorScheme) deps.mEmojiCharArray;
        TextStyle titleStyle = appearance.getTypography().get(titleRole);
        // With muteDisabledLabel set, a disabled row draws its title in onSurfaceVariant; in every
        // other case the title uses onSurface.
        int titleColor = state.getEnabled() || !muteDisabledLabel ? colors.onSurface : colors.onSurfaceVariant;
        title = new ParagraphView(context, titleStyle, density, paints, titleColor);
        summary = new ParagraphView(context, appearance.getTypography().get(summaryRole), density,
                paints, colors.onSurfaceVariant);
        NativeMaterialSwitchPalette switchPalette = colors.switchPalette;
        boolean checked = state.getChecked();
        switch_ = new NativeMaterialSwitchView(context, switchPalette, checked, state.getEnabled());
        row = new NativeToggleRow(context, title, summary, switch_, onClick, onToggle);
        // Each text view asks paintedSurface for a value computed from itself and reads the result
        // as a long.
        title.setPaintedTextSurface(() -> ((Number) this.paintedSurface.invoke(this.title)).longValue());
        summary.setPaintedTextSurface(() -> ((Number) this.paintedSurface.invoke(this.summary)).longValue());
        bind(state, deps);
    }

    public final void bind(ToggleState state, SlotHolder4 deps) {
        boolean enabled = state.getEnabled();
        String description = state.getDescription();
        Pools.SimplePool paints = (Pools.SimplePool) deps.mTypeface;
        NativeUiAppearance appearance = (NativeUiAppearance) deps.mMetadataList;
        NativeColorScheme colors = (NativeColorScheme) deps.mEmojiCharArray;
        DensityWithConverter density = (DensityWithConverter) deps.mRootNode;
        // This check comes after the deps are read, so a closed row still casts them but updates
        // no view.
        if (closed) return;
        title.setText(state.getLabel());
        title.setTypography(appearance.getTypography().get(titleRole), density, paints);
        title.animateTextColor(enabled || !muteDisabledLabel ? colors.onSurface : colors.onSurfaceVariant);
        // A null description hides the summary and clears its text; an empty string leaves the
        // summary visible.
        summary.setVisibility(description == null ? View.GONE : View.VISIBLE);
        summary.setText(description == null ? "" : description);
        summary.setTypography(appearance.getTypography().get(summaryRole), density, paints);
        summary.animateTextColor(colors.onSurfaceVariant);
        switch_.bindSurfacePreset(colors.surfacePreset);
        NativeToggleRow rowView = this.row;
        NativeMaterialSwitchView toggle = rowView.switch_;
        NativeMaterialSwitchPalette palette = colors.switchPalette;
        boolean checked = state.getChecked();
        // The inner row has its own closed flag; once it is set, the density, switch and action
        // updates below are skipped, though the text updates above have already run.
        if (rowView.closed) return;
        // Layout is requested only when the density actually changes.
        if (rowView.density != density.density) {
            rowView.density = density.density;
            rowView.requestLayout();
        }
        toggle.setPalette(palette);
        // The old checked value is read before it is overwritten, so re-layout and redraw happen
        // only on a real flip, while colors are retargeted on every bind.
        boolean checkedChanged = toggle.checked != checked;
        toggle.checked = checked;
        toggle.setEnabled(enabled);
        toggle.retargetColors();
        if (checkedChanged) {
            toggle.requestLayout();
            toggle.invalidate();
        }
        rowView.rowChecked = checked;
        rowView.bindAction(colors.onSurface, enabled);
    }

    /**
     * Repeated calls return early, so the inner row is closed only once.
     */
    @Override
    public final void close() {
        if (closed) return;
        closed = true;
        row.close();
    }
}
