/*
 * Owns one glyph drawable that is sized to the view, drawn in onDraw, and told about visibility
 * and detachment. Tint changes either go through a lazily created color transition that is
 * retargeted on each call, or go straight to the drawable after any transition is closed.
 * currentTint seeds a new transition and is used to skip redundant updates.
 */
package garravan.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import kotlin.jvm.functions.Function0;

import garravan.ui.animation.view.ViewColorTransition;

/**
 * Draws a bundled glyph as a decorative view hidden from accessibility, with a tint that can be
 * animated or applied immediately.
 */
public final class NativeDecorativeIconView extends View {
	public final CachedPathIconDrawable glyph;
	public int currentTint;
	public ViewColorTransition tintMotion;

	public NativeDecorativeIconView(Context context, CachedPathIconDrawable glyph, int currentTint) {
		super(context);
		this.glyph = glyph;
		this.currentTint = currentTint;
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		glyph.setTint(currentTint);
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The glyph bounds follow the full view size on every size change.
		glyph.setBounds(0, 0, w, h);
	}

	@Override
	public final void onVisibilityAggregated(boolean isVisible) {
		super.onVisibilityAggregated(isVisible);
		glyph.setVisible(isVisible, false);
		invalidate();
	}

	@Override
	public final void onDraw(Canvas canvas) {
		glyph.draw(canvas);
	}

	@Override
	public final void onDetachedFromWindow() {
		// The glyph is marked invisible before super detaches, matching the visibility updates
		// sent while attached.
		glyph.setVisible(false, false);
		invalidate();
		super.onDetachedFromWindow();
	}

	public final void setColor(int value) {
		ViewColorTransition tintMotion = this.tintMotion;
		// With no transition running, a request for the current color does nothing; once a
		// transition exists, every call retargets it, even to the same color.
		if (tintMotion == null && currentTint == value) return;
		if (tintMotion == null) {
			tintMotion = new ViewColorTransition(
				this,
				new int[]{currentTint},
				(Function0) new NativeActionSheet$bind$1(0, this, NativeDecorativeIconView.class, "publishTint",
					"publishTint()V", 0, (byte) 17),
				null);
			this.tintMotion = tintMotion;
		}
		tintMotion.retarget(value);
	}

	public final void setColorImmediately(int value) {
		ViewColorTransition tintMotion = this.tintMotion;
		if (tintMotion != null) {
			// The transition is closed and dropped first, so the next setColor starts a fresh
			// transition from the new tint.
			tintMotion.close();
		}
		this.tintMotion = null;
		if (currentTint == value) return;
		currentTint = value;
		glyph.setTint(value);
		invalidate();
	}
}
