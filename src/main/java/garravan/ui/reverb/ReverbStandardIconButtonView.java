/*
 * Icon button that shows a ReverbGlyphView and takes its density and colours from the theme of a
 * ReverbEnvironment. The short constructor defaults to the Back icon in the palette's onSurface
 * colour at size 40. bind updates the glyph, the click handler, the enabled state, the content
 * description and the ripple colour, then rebinds the click controller. Layout is requested again
 * only when the theme density has changed.
 */
package garravan.ui.reverb;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import garravan.ui.components.input.StringsKtExternalSyntheticLambda0;

import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeStandardIconButtonView;
import garravan.ui.interaction.view.NativeClickBinding;
import garravan.ui.unit.DensityWithConverter;

public final class ReverbStandardIconButtonView extends NativeStandardIconButtonView {
    public final ReverbGlyphView glyph;

    public ReverbStandardIconButtonView(
            @NonNull Context context,
            @NonNull ReverbEnvironment environment,
            @NonNull Function0<Unit> onClick
    ) {
        // Uses a default size of 40 and a Back glyph tinted with onSurface.
        this(
                context,
                environment,
                onClick,
                40.0F,
                new ReverbGlyphView(
                        context,
                        ReverbIcon.Back,
                        ((NativeColorScheme) environment.theme
                                .palette)
                                .onSurface
                )
        );
    }

    public ReverbStandardIconButtonView(
            @NonNull Context context,
            @NonNull ReverbEnvironment environment,
            @NonNull Function0<Unit> currentClick,
            float size,
            @NonNull ReverbGlyphView glyph
    ) {
        super(
                context,
                ((DensityWithConverter) environment.theme
                        .density)
                        .density, ((NativeColorScheme) environment.theme.palette).onSurface,
                glyph,
                (kotlin.jvm.functions.Function2) new StringsKtExternalSyntheticLambda0(
                        glyph,
                        (byte) 17
                ),
                currentClick,
                size
        );
        // Kept so that bind can change the icon and its colour later.
        this.glyph = glyph;
    }

    public void bind(
            @NonNull ReverbEnvironment environment,
            @NonNull ReverbIcon icon,
            @Nullable String contentDescription,
            boolean enabled,
            @ColorInt int glyphColor,
            @ColorInt int rippleColor,
            @NonNull Function0<Unit> currentClick
    ) {
        this.glyph.bind(
                icon,
                glyphColor
        );
        float density = ((DensityWithConverter) environment.theme
                        .density)
                        .density;
        // Compared before the field is overwritten, so requestLayout runs only when the density
        // actually changed.
        boolean densityUnchanged = this.density == density;
        this.density = density;
        this.currentClick = currentClick;
        // Enabled and focusable follow the same flag, so a disabled button also drops out of
        // focus.
        this.getVisual()
                .setEnabled(enabled);
        this.getVisual()
                .setFocusable(enabled);
        // The description goes on the glyph inside the visual, not on this view.
        this.getVisual()
                .getGlyph()
                .setContentDescription(contentDescription);
        this.indication
                .updateColor(rippleColor);
        // The controller gets a fresh binding on each call so that it sees the new enabled state,
        // while the identity stays the same across binds.
        this.controller
                .bind(
                        new NativeClickBinding(
                                this.identity,
                                enabled,
                                () -> {
                                    getVisual().performClick();
                                    return Unit.INSTANCE;
                                },
                                null,
                                null
                        )
                );
        if (!densityUnchanged) {
            this.requestLayout();
        }
    }
}
