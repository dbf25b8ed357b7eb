/*
 * An abstract view group that can draw a filled circle over its children, at centerX/centerY with
 * the given radius, whenever visible is true. The circle's paint starts at the constructor's
 * color. New target colors go through a ViewColorTransition, built with a callback object that
 * names applyCircleColor on this class.
 */
package garravan.ui.components.blob;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;

import garravan.ui.animation.view.ViewColorTransition;
import kotlin.Unit;

public abstract class NativeBlobHandoffLayer extends ViewGroup {
  /**
   * Paint for the circle drawn over the children while visible; its color is animated by
   * {@link #circleMotion}.
   */
  public final Paint circle;
  public boolean visible;

  public final ViewColorTransition circleMotion;
  public float centerX;

  public float centerY;

  public float radius;

  public NativeBlobHandoffLayer(final Context context, final int initialColor) {
    super(context);
    this.circle = new Paint(7);
    this.circle.setColor(initialColor);
    this.circleMotion = new ViewColorTransition(this, new int[] { initialColor }, () -> {
      applyCircleColor();
      return Unit.INSTANCE;
    }, null);
  }

  /** Takes the circle colour that circleMotion shows now and redraws. */
  public final void applyCircleColor() {
    this.circle.setColor(this.circleMotion.color(0));
    invalidate();
  }

  /**
   * Hands the color to circleMotion rather than to the paint. The paint changes only through that
   * transition's callback.
   */
  public final void setHandoffColor(final int color) {
    this.circleMotion.retarget(color);
  }

  @Override
  public final void dispatchDraw(final Canvas canvas) {
    // Children are drawn first so the circle covers them. When visible is false, only the children
    // appear.
    super.dispatchDraw(canvas);
    if (this.visible) {
      canvas.drawCircle(this.centerX, this.centerY, this.radius, this.circle);
    }

  }
}
