/*
 * Paints a translucent scrim over the whole view except a cutout, fades it in and out with a
 * spring, and while visible takes touches outside the cutout and turns taps into the onClick
 * action. The cutout is the shared hole Path, which cardPath is invoked with before drawing, hit
 * testing and hiding. setShown retargets the fade, and publishFade copies the spring's alpha onto
 * the view and passes the view to hidden once the fade rests hidden. close makes the view inert
 * for good, after which setShown does nothing.
 */
package garravan.ui.reverb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import garravan.ui.components.input.StringsKtExternalSyntheticLambda0;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.animation.SpringValue;
import garravan.ui.animation.view.ViewFrameLoop;
import garravan.ui.components.NativeBackdropStyle;
import garravan.ui.components.NativeChoicesKt;
import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativePopupMenu$1;
import garravan.ui.components.NativeUiAppearance;
import garravan.ui.input.NativeAndroidInteropHost;
import garravan.ui.input.NativeAndroidInteropRequests;
import garravan.ui.input.phase.NativePointerLayerShape;

public final class ReverbRecordingSpotlight extends View implements NativePointerLayerShape, NativeAndroidInteropHost, AutoCloseable {
   public final NativeAndroidInteropRequests nativeInteropRequests = new NativeAndroidInteropRequests();
   public final SpringValue fade;
   public final NativePopupMenu$1 cardPath;
   public final NativePopupMenu$1 hidden;
   public final ViewFrameLoop frames;
   public final Path hole;
   public final RectF holeBounds;
   public int color;
   public final Lazy hitRegion$delegate;
   public final Lazy hitClip$delegate;
   public boolean shown;
   public boolean closed;

   /**
    * The view starts at rest and hidden: spring at 0, alpha 0, disabled and not focusable, so it
    * neither shows nor takes clicks until setShown(true). The color is built from palette.scrim
    * with alpha 0.32.
    */
   public ReverbRecordingSpotlight(Context context, ReverbEnvironment environment, NativePopupMenu$1 cardPath, CoroutineScope scope, NativePopupMenu$1 hidden, Function0<?> onClick) {
      super(context);
      this.cardPath = cardPath;
      this.hidden = hidden;
      this.fade = new SpringValue(0.0F);
      this.frames = new ViewFrameLoop((View)this, scope, (Function0) new IncidentBody$$ExternalSyntheticLambda0(this, (byte) 16), (Function2) new StringsKtExternalSyntheticLambda0(this, (byte) 16));
      this.hole = new Path();
      this.holeBounds = new RectF();
      this.hitRegion$delegate = LazyKt.lazy(new ReverbGlyphView$$ExternalSyntheticLambda4((byte) 26));
      this.hitClip$delegate = LazyKt.lazy(new ReverbGlyphView$$ExternalSyntheticLambda4((byte) 27));
      NativeBackdropStyle backdrops = ((NativeUiAppearance)environment.theme.appearance).getBackdrops();
      NativeColorScheme palette = (NativeColorScheme)environment.theme.palette;
      backdrops.getClass();
      palette.getClass();
      this.color = NativeChoicesKt.srgbColorWithAlpha(0.32F, palette.scrim);
      this.setImportantForAccessibility(2);
      this.setFocusable(false);
      this.setAlpha(0.0F);
      this.setOnClickListener((OnClickListener)(new ReverbRecordingSpotlight$$ExternalSyntheticLambda4(this, onClick, (byte) 0)));
      this.setEnabled(false);
   }

   @Override
   public NativeAndroidInteropRequests getNativeInteropRequests() {
      return this.nativeInteropRequests;
   }

   public final void setShown(boolean shown) {
      if (!this.closed) {
         // On a change from shown to hidden, the cutout is captured one last time because onDraw
         // stops refreshing hole while hidden. The fade-out therefore keeps the last card shape.
         if (this.shown && !shown) {
            this.cardPath.invoke(this.hole);
         }

         this.shown = shown;
         this.setEnabled(shown);
         this.fade.target(this.frames.getDurationScale(), shown);
         this.publishFade();
         this.frames.request();
      }

   }

   // The scrim takes the pointer everywhere inside the view except within the card cutout.
   @Override
   public final boolean containsPointerLayer(float x, float y) {
      // NaN and infinite coordinates are rejected, because Math.abs of them is not <=
      // Float.MAX_VALUE. So are points outside [0, width) by [0, height).
      if (this.shown && !this.closed && Math.abs(x) <= Float.MAX_VALUE && Math.abs(y) <= Float.MAX_VALUE && !(x < 0.0F)
            && !(y < 0.0F) && !(x >= (float)this.getWidth()) && !(y >= (float)this.getHeight())) {
         NativePopupMenu$1 cardPath = this.cardPath;
         Path hole = this.hole;
         cardPath.invoke(hole);
         RectF holeBounds = this.holeBounds;
         hole.computeBounds(holeBounds, true);
         // The cheap bounding-box test comes first. With hole bounds (10,10)-(90,60), a point at
         // (5,100) lies outside and the scrim claims it at once, while (50,30) falls through to
         // the exact Region test.
         if (!holeBounds.contains(x, y)) {
            return true;
         }

         this.getHitClip().set(0, 0, this.getWidth(), this.getHeight());
         // The Region is rebuilt from hole clipped to the view rectangle, and coordinates are
         // truncated to int, so 50.9 is tested as 50.
         this.getHitRegion().setPath(hole, this.getHitClip());
         return !this.getHitRegion().contains((int)x, (int)y);
      }

      return false;
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
      this.publishFade();
      this.frames.request();
   }

   @Override
   public final void onDetachedFromWindow() {
      // Cancelling frames and settling the spring means a later attach starts from rest. Alpha is
      // set directly rather than through publishFade, so detaching never invokes hidden.
      this.frames.cancel();
      this.fade.settle(this.shown);
      this.setAlpha(this.fade.getAlpha());
      super.onDetachedFromWindow();
   }

   @Override
   public final void onDraw(Canvas canvas) {
      canvas.getClass();
      if (this.shown) {
         this.cardPath.invoke(this.hole);
      }

      int save = canvas.save();
      canvas.clipOutPath(this.hole);
      canvas.drawColor(this.color);
      canvas.restoreToCount(save);
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      event.getClass();
      if (this.shown && !this.closed) {
         // A release over the cutout is delivered as a cancel so it does not count as a click.
         if (event.getActionMasked() == 1 && !this.containsPointerLayer(event.getX(), event.getY())) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(3);

            try {
               return super.onTouchEvent(cancel);
            } finally {
               cancel.recycle();
            }
         }

         return super.onTouchEvent(event);
      }

      // While hidden or closed, the event reaches View only as a cancel, so any press state is
      // dropped, and returning false leaves the touch unconsumed.
      MotionEvent cancel = MotionEvent.obtain(event);
      cancel.setAction(3);

      try {
         super.onTouchEvent(cancel);
      } finally {
         cancel.recycle();
      }

      return false;
   }

   @Override
   public final void close() {
      // Repeat calls do nothing once closed is set. The fade is settled hidden and hole rewound
      // without publishFade, so close never invokes hidden.
      if (!this.closed) {
         this.closed = true;
         this.shown = false;
         this.setEnabled(false);
         this.setOnClickListener((OnClickListener)null);
         this.frames.cancel();
         this.fade.settle(false);
         this.hole.rewind();
         this.setAlpha(0.0F);
      }

   }

   public final void publishFade() {
      this.setAlpha(this.fade.getAlpha());
      this.invalidate();
      // hidden fires on every publish while hidden with the spring not running, which can include
      // onAttachedToWindow before any show, so the receiver may see it more than once.
      if (!this.shown && !this.fade.getMotion().getRunning()) {
         this.hidden.invoke(this);
      }

   }

   private final Region getHitClip() {
      return (Region)this.hitClip$delegate.getValue();
   }

   private final Region getHitRegion() {
      return (Region)this.hitRegion$delegate.getValue();
   }
}
