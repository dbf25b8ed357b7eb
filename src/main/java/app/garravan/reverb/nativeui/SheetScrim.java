/*
 * Draws a full-size dimming rectangle whose strength follows opacity, and runs the given action
 * when tapped, with the close-sheet description for screen readers.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import app.garravan.reverb.R;
import kotlin.jvm.functions.Function0;

public final class SheetScrim
extends View {
    public final Paint paint;
    public int sourceColor;
    public float opacity;
    public final Function0 action;

    public final float getOpacity() {
        return this.opacity;
    }

    public final void setOpacity(float opacity) {
        // Equal values return early so no redraw is queued.
        if (this.opacity == opacity) {
            return;
        }
        this.opacity = opacity;
        this.invalidate();
    }

    public SheetScrim(Context context, int sourceColor, Function0 action) {
        super(context);
        this.action = action;
        // Flags 7 combine anti-alias, bitmap filtering and dithering.
        this.paint = new Paint(7);
        this.sourceColor = ReverbPaletteKt.reverbColorWithAlpha(0.32f, sourceColor);
        this.setContentDescription(context.getString(R.string.close_sheet));
        this.setImportantForAccessibility(1);
        this.setClickable(true);
        // Screen readers can focus and activate it, while setFocusable(false) keeps it out of
        // keyboard focus.
        this.setScreenReaderFocusable(true);
        this.setOnClickListener(view -> this.action.invoke());
        this.setFocusable(false);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        CharSequence charSequence = View.class.getName();
        return charSequence;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The alpha fraction passed on is the stored color's alpha times opacity: alpha 128 at
        // opacity 0.5 gives about 0.25, and opacity 0, its initial value, gives 0.
        int color = ReverbPaletteKt.reverbColorWithAlpha((float)Color.alpha(this.sourceColor) / 255.0f * this.opacity, this.sourceColor);
        this.paint.setColor(color);
        canvas.drawRect(0.0f, 0.0f, (float)this.getWidth(), (float)this.getHeight(), this.paint);
    }
}
