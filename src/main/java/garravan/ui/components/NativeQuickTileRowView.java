/*
 * Lays out one quick-tile row from left to right: a 32dp icon, a text column with a large label
 * over a small secondary line, then up to two icon buttons, pin and remove. onMeasure splits the
 * width in that order and stores the text column width and the combined text height in columnWidth
 * and textHeight. onLayout reads those two fields back, so a layout pass must come after a measure
 * pass. dp() converts every inset through the environment's density, and close() cancels any input
 * still pending on the two buttons.
 */
package garravan.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import kotlin.math.MathKt;

import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbStandardIconButtonView;
import garravan.ui.reverb.home.HomeGlyph;
import garravan.ui.text.NativeTypographyRole;
import garravan.ui.text.view.ParagraphView;

public abstract class NativeQuickTileRowView extends ViewGroup implements AutoCloseable {
    public final HomeGlyph bitmap;
    public final ParagraphView buffer;
    public final ParagraphView duration;
    public final ReverbStandardIconButtonView pin;
    public final ReverbStandardIconButtonView remove;
    public NativeSettingsVisualEnvironment environment;
    /**
     * Width left for the text column after the insets, the icon and the buttons. onMeasure writes
     * it and never lets it go below 0, and onLayout uses it to place the buttons.
     */
    public int columnWidth;
    /**
     * Sum of the measured heights of buffer and duration, so the two lines can be centred as one
     * block.
     */
    public int textHeight;

    public NativeQuickTileRowView(Context context, ReverbEnvironment environment,
                                  Bitmap iconBitmap, ReverbStandardIconButtonView pinButton,
                                  ReverbStandardIconButtonView removeButton) {
        super(context);
        this.environment = environment;
        this.pin = pinButton;
        this.remove = removeButton;
        // All three colours come from the theme palette cast to NativeColorScheme, so a palette of
        // any other type throws ClassCastException while the row is being built.
        this.bitmap = new HomeGlyph(context, iconBitmap,
                environment.theme.palette.onSurface);
        this.buffer = environment.paragraph(context, "",
                NativeTypographyRole.BODY_LARGE,
                environment.theme.palette.onSurface);
        this.duration = environment.paragraph(context, "",
                NativeTypographyRole.BODY_SMALL,
                environment.theme.palette.onSurfaceVariant);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(bitmap);
        addView(buffer);
        addView(duration);
        addView(pinButton);
        addView(removeButton);
    }

    /** Cancels pending input on both action buttons. */
    @Override
    public final void close() {
        pin.cancelInput();
        remove.cancelInput();
    }

    public final int dp(int value) {
        // Scales a dp value by the theme density and rounds it with roundToInt; for example, 16 at
        // density 2.625 gives 42.
        return MathKt.roundToInt(value
                * ((ReverbEnvironment) environment).theme.density.density);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Row start inset.
        int x = dp(16);
        // The icon is centred vertically, and dividing by 2.0F keeps the half pixel until the
        // rounding step.
        int y = MathKt.roundToInt((getHeight() - bitmap.getMeasuredHeight()) / 2.0F);
        NativeChoicesKt.placeTileLogical(this, bitmap, x, y);
        x += bitmap.getMeasuredWidth();
        // The two text lines are centred as one block of textHeight, with duration placed directly
        // under buffer.
        y = MathKt.roundToInt((getHeight() - textHeight) / 2.0F);
        // Label inset between the icon and the text column.
        x += dp(12);
        NativeChoicesKt.placeTileLogical(this, buffer, x, y);
        y += buffer.getMeasuredHeight();
        NativeChoicesKt.placeTileLogical(this, duration, x, y);
        // Action buttons follow the icon and the text column.
        x = dp(16) + bitmap.getMeasuredWidth() + columnWidth;
        // A GONE pin takes no space, so remove moves left into its slot.
        if (pin.getVisibility() != GONE) {
            NativeChoicesKt.placeTileLogical(this, pin, x,
                    MathKt.roundToInt((getHeight() - pin.getMeasuredHeight()) / 2.0F));
            x += pin.getMeasuredWidth();
        }
        NativeChoicesKt.placeTileLogical(this, remove, x,
                MathKt.roundToInt((getHeight() - remove.getMeasuredHeight()) / 2.0F));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Row start and end insets.
        int remaining = width - dp(16);
        remaining -= dp(4);
        // The clamp keeps the icon's width spec from going negative on very narrow rows.
        if (remaining < 0) remaining = 0;
        // Icon size.
        bitmap.measure(NativeChoicesKt.exact(Math.min(dp(32), remaining)),
                NativeChoicesKt.exact(dp(32)));
        remaining -= bitmap.getMeasuredWidth();
        if (pin.getVisibility() != GONE) {
            // Each button gets at most the width that is left and an unspecified height, so it
            // chooses its own height.
            pin.measure(NativeChoicesKt.atMost(remaining), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            remaining -= pin.getMeasuredWidth();
        }
        remove.measure(NativeChoicesKt.atMost(remaining), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        remaining -= remove.getMeasuredWidth();
        if (remaining < 0) remaining = 0;
        // Example at density 2 and width 400: 400 − 32 − 8 = 360, minus a 64 px icon leaves 296,
        // and two 96 px buttons leave 104 for columnWidth, so the text gets 104 − 48 = 56.
        // onLayout then places pin at 32 + 64 + 104 = 200 and remove at 296. Remove ends at 392, 8
        // px (the 4dp end inset) short of the edge.
        columnWidth = remaining;
        // Label inset on both sides of the text column.
        int textWidth = remaining - dp(12) * 2;
        if (textWidth < 0) textWidth = 0;
        buffer.measure(NativeChoicesKt.atMost(textWidth), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        duration.measure(NativeChoicesKt.atMost(textWidth), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        textHeight = buffer.getMeasuredHeight() + duration.getMeasuredHeight();
        // Row height is the tallest of the icon, the text block and the visible buttons, plus 4dp
        // above and below. resolveSize then applies the parent's height constraint.
        int height = Math.max(Math.max(bitmap.getMeasuredHeight(), textHeight),
                Math.max(remove.getMeasuredHeight(),
                        pin.getVisibility() == GONE ? 0 : pin.getMeasuredHeight()));
        // Row vertical inset.
        height += dp(4) * 2;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }
}
