/*
 * A full-size view that paints a tinted backdrop behind a sheet and closes the sheet when clicked.
 * Its colour comes from a ViewColorTransition created on first use; the transition's callback
 * copies the current colour into sourceColor and redraws. At draw time, opacity scales that
 * colour's alpha. Hover handling reports enter and exit events to the backdrop and can be cut off
 * while hoverOccluded is set.
 */
package garravan.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import app.garravan.reverb.R;

import kotlin.Lazy;
import kotlin.LazyKt;

import garravan.ui.animation.view.ViewColorTransition;

public final class SheetScrim extends View {
    public final NativeActionSheetCloseAction action;
    public final Lazy colorMotionLazy;
    public boolean hoverOccluded;
    public boolean hoveringBackdrop;
    public float opacity;
    public final Paint paint;
    public int sourceColor;

    public SheetScrim(Context context, int color, float alpha, NativeActionSheetCloseAction closeAction) {
        super(context);
        this.action = closeAction;
        this.paint = new Paint(7);
        // The starting colour applies the given alpha before any transition exists.
        this.sourceColor = NativeChoicesKt.sheetColorWithAlpha(alpha, color);
        // Kind 0 builds the transition only on first use, starting from the current sourceColor.
        this.colorMotionLazy = LazyKt.lazy(new SheetScrimCallback(this, (byte) 0));
        setContentDescription(context.getString(R.string.close_sheet));
        setImportantForAccessibility(1);
        setClickable(true);
        setScreenReaderFocusable(true);
        // A click runs the close action given to the constructor.
        setOnClickListener(new ScrimClickListener(this, (byte) 0));
        setFocusable(false);
    }

    public static final void refreshSourceColor(SheetScrim sheetScrim) {
        // Reads the transition's colour at index 0, the only colour it is given.
        sheetScrim.sourceColor = sheetScrim.getColorMotion().color(0);
        sheetScrim.invalidate();
    }

    private final ViewColorTransition getColorMotion() {
        return (ViewColorTransition) this.colorMotionLazy.getValue();
    }

    public final void bindColor(float alpha, int color) {
        // The new colour is applied through the transition's callback, not written to sourceColor
        // directly.
        getColorMotion().retarget(new int[]{NativeChoicesKt.sheetColorWithAlpha(alpha, color)});
    }

    // Synthesizes hover enter (9) and exit (10) events so the backdrop's hover state
    // follows the pointer, and ends it while the scrim is occluded.
    @Override // android.view.View
    public final boolean dispatchHoverEvent(MotionEvent motionEvent) {
        motionEvent.getClass();
        int actionMasked = motionEvent.getActionMasked();
        if (this.hoverOccluded || actionMasked == 10) {
            // If the backdrop isn't hovered there is nothing to end, so the event is reported as
            // not handled.
            if (!this.hoveringBackdrop) {
                return false;
            }
            this.hoveringBackdrop = false;
            int action = motionEvent.getAction();
            // The caller's event becomes an exit only for this dispatch and is restored in
            // finally, even if the dispatch throws.
            motionEvent.setAction(10);
            boolean exitDispatched;
            try {
                exitDispatched = super.dispatchHoverEvent(motionEvent);
            } finally {
                motionEvent.setAction(action);
            }
            // Only a real exit can report handled; an exit forced by occlusion returns false.
            return actionMasked == 10 && exitDispatched;
        }
        boolean wasHovering = this.hoveringBackdrop;
        this.hoveringBackdrop = true;
        boolean enterDispatched = false;
        // The first hover move (7) without an earlier enter gets an enter dispatched before it.
        if (!wasHovering && actionMasked == 7) {
            int action = motionEvent.getAction();
            motionEvent.setAction(9);
            try {
                enterDispatched = super.dispatchHoverEvent(motionEvent);
            } finally {
                motionEvent.setAction(action);
            }
        }
        return super.dispatchHoverEvent(motionEvent) || enterDispatched;
    }

    @Override // android.view.View
    public CharSequence getAccessibilityClassName() {
        return "android.view.View";
    }

    public final boolean getHoverOccluded() {
        return this.hoverOccluded;
    }

    public final float getOpacity() {
        return this.opacity;
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        // Clears the hover state so the next attach starts with a fresh enter.
        this.hoveringBackdrop = false;
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        canvas.getClass();
        int i = this.sourceColor;
        // Example: a sourceColor alpha of 204 with opacity 0.5 gives 204/255*0.5 = 0.4 as the
        // alpha passed on.
        int iSheetColorWithAlpha = NativeChoicesKt.sheetColorWithAlpha((Color.alpha(i) / 255.0f) * this.opacity, i);
        Paint paint = this.paint;
        paint.setColor(iSheetColorWithAlpha);
        canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), paint);
    }

    public final void setHoverOccluded(boolean hoverOccluded) {
        this.hoverOccluded = hoverOccluded;
    }

    public final void setOpacity(float opacity) {
        // An unchanged value skips the redraw.
        if (this.opacity == opacity) {
            return;
        }
        this.opacity = opacity;
        invalidate();
    }
}
