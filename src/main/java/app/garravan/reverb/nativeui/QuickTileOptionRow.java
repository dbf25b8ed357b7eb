/*
 * A row for one quick-save tile option: a bitmap, two stacked text lines (buffer and duration),
 * and up to two icon buttons, pin (which may be GONE) and remove. Measuring works in start-to-end
 * order, subtracting each fixed piece from the available width so that the text column gets what
 * remains. onLayout walks the same order using columnWidth and textHeight cached by onMeasure. The
 * add and delete callbacks are held for the lambda classes that call them with the current option.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;
import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.emoji2.text.DefaultEmojiCompatConfig;

import app.garravan.reverb.QuickSaveTileOption;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.math.MathKt;

public final class QuickTileOptionRow extends ViewGroup implements AutoCloseable {
    public final QuickTileBitmapView bitmap;
    public final ParagraphView buffer;
    public final ParagraphView duration;
    public final ReverbStandardIconButtonView pin;
    public final ReverbStandardIconButtonView remove;
    public final SettingsQuickTilesView$rowViews$1$1 add;
    public final SettingsQuickTilesView$rowViews$1$2 delete;
    public ReverbViewEnvironment environment;
    public QuickSaveTileOption option;
    public int columnWidth;
    public int textWidth;
    public int textHeight;

    public QuickTileOptionRow(
            Context context,
            QuickSaveTileOption option,
            ReverbViewEnvironment environment,
            Function0 input,
            SettingsQuickTilesView$rowViews$1$1 add,
            SettingsQuickTilesView$rowViews$1$2 delete
    ) {
        super(context);
        this.option = option;
        this.environment = environment;
        this.add = add;
        this.delete = delete;
        bitmap = new QuickTileBitmapView(context, option, this.environment.palette.onSurface);
        buffer = this.environment.paragraph(context, "", ReverbTextRole.BODY_LARGE, this.environment.palette.onSurface);
        duration = this.environment.paragraph(context, "", ReverbTextRole.BODY_SMALL, this.environment.palette.onSurfaceVariant);
        pin = new ReverbStandardIconButtonView(context, this.environment, input, 40f);
        remove = new ReverbStandardIconButtonView(context, this.environment, input, 40f);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(bitmap);
        addView(buffer);
        addView(duration);
        addView(pin);
        addView(remove);
    }

    @Override
    public void close() {
        // Both buttons were built with the same input function, and each has its pending input
        // cancelled.
        pin.cancelInput();
        remove.cancelInput();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        // A 16dp start inset and a 4dp end inset come off first, floored at 0. Example: width
        // 360px at density 2 leaves 320px.
        int content = width - dp(16) - dp(4);
        if (content < 0) content = 0;
        // The bitmap is exactly 32dp tall and at most 32dp wide, narrowing only when the content
        // width is smaller.
        bitmap.measure(
                JvmClassMappingKt.exact(Math.min(dp(32), content)),
                JvmClassMappingKt.exact(dp(32))
        );
        int remaining = content - bitmap.getMeasuredWidth();
        // A GONE pin is neither measured nor subtracted, and the height calculation and onLayout
        // apply the same visibility check.
        if (pin.getVisibility() != GONE) {
            pin.measure(JvmClassMappingKt.atMost(remaining), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            remaining -= pin.getMeasuredWidth();
        }
        remove.measure(JvmClassMappingKt.atMost(remaining), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // columnWidth is what is left after the bitmap and the buttons, and textWidth takes 12dp
        // off each side. Example: 320 - 64 - 80 - 80 = 96px, giving textWidth 48px.
        columnWidth = Math.max(0, remaining - remove.getMeasuredWidth());
        textWidth = Math.max(0, columnWidth - dp(12) * 2);
        buffer.measure(JvmClassMappingKt.atMost(textWidth), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        duration.measure(JvmClassMappingKt.atMost(textWidth), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The two lines stack, so their heights are summed; onLayout centres the pair as one
        // block.
        textHeight = buffer.getMeasuredHeight() + duration.getMeasuredHeight();
        int contentHeight = Math.max(
                Math.max(bitmap.getMeasuredHeight(), textHeight),
                Math.max(remove.getMeasuredHeight(), pin.getVisibility() == GONE ? 0 : pin.getMeasuredHeight())
        );
        // The height is the tallest piece plus 4dp above and below.
        setMeasuredDimension(
                width,
                View.resolveSize(contentHeight + dp(4) * 2, heightSpec)
        );
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The 16dp start inset and the child order match onMeasure, and every child is centred
        // vertically.
        int start = dp(16);
        DefaultEmojiCompatConfig.placeTileLogical(this, bitmap, start, MathKt.roundToInt((getHeight() - bitmap.getMeasuredHeight()) / 2f));
        start += bitmap.getMeasuredWidth();
        int textTop = MathKt.roundToInt((getHeight() - textHeight) / 2f);
        DefaultEmojiCompatConfig.placeTileLogical(this, buffer, start + dp(12), textTop);
        DefaultEmojiCompatConfig.placeTileLogical(this, duration, start + dp(12), textTop + buffer.getMeasuredHeight());
        // Skipping columnWidth passes the text column, including its two 12dp margins, and reaches
        // the buttons.
        start += columnWidth;
        if (pin.getVisibility() != GONE) {
            DefaultEmojiCompatConfig.placeTileLogical(this, pin, start, MathKt.roundToInt((getHeight() - pin.getMeasuredHeight()) / 2f));
            start += pin.getMeasuredWidth();
        }
        DefaultEmojiCompatConfig.placeTileLogical(this, remove, start, MathKt.roundToInt((getHeight() - remove.getMeasuredHeight()) / 2f));
    }

    /**
     * The environment's density is read on every call, so replacing environment changes all later
     * dp conversions.
     */
    public int dp(int value) {
        return MathKt.roundToInt(value * environment.textDensity.density);
    }
}
