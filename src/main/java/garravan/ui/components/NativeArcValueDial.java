/*
 * A circular dial whose arc spans 270 degrees and whose value runs from -6 to 18, clamped, with 6
 * as its starting and reset value. Touch drags, the arrow, Home, End and R keys, and accessibility
 * actions all go through setValue. setValue clamps the value, updates the centred text label and
 * its state description, redraws, and reports the new value to the change callback. onMeasure
 * fixes faceHeight, which onLayout uses to centre the label and onDraw uses to size the arc. close
 * or detaching ends any drag, and close also drops the callback, after which setValue refuses
 * every change.
 */
package garravan.ui.components;

import garravan.ui.reverb.AboutRepositoryRowExternalSyntheticLambda1;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.ViewCompat;

import app.garravan.reverb.R;
import app.garravan.reverb.ReverbService$$ExternalSyntheticApiModelOutline0;

import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import garravan.ui.animation.view.ViewColorTransition;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbTheme;
import garravan.ui.text.NativeTypographyRole;
import garravan.ui.text.view.ParagraphView;

public final class NativeArcValueDial extends ViewGroup implements AutoCloseable {

    /**
     * Read on every measure, draw and drag for density, palette colors and typography.
     */
    public NativeSettingsVisualEnvironment environment;
    public final NativeArcDialRange range;
    public final int resetActionId;
    public final AboutRepositoryRowExternalSyntheticLambda1 resetLabel;
    public final Function1<? super Integer, String> formatValue;
    public final Function1<? super Integer, String> describeValue;
    /**
     * Receives each accepted value. It is null after close, and setValue returns false while it is
     * null.
     */
    public Function1<? super Float, Unit> change;
    public final Paint paint;
    public final ViewColorTransition colors;
    public final ParagraphView valueLabel;
    /**
     * Measured with the text for 18 but never added as a child; only its height feeds faceHeight,
     * so the dial's height does not follow the current label text.
     */
    public final ParagraphView sizingValue;
    /**
     * Starts at 6 to match the label text built below; every later change goes through setValue,
     * which keeps it within -6 to 18.
     */
    public float value;
    /**
     * Height of the dial face set by onMeasure; the arc and label are fitted to it rather than to
     * the full view height.
     */
    public int faceHeight;
    /**
     * -1 when no drag is active; otherwise the pointer id captured on touch down.
     */
    public int pointer;
    /**
     * Last position of the tracked pointer; each move measures its delta from here, so steps are
     * incremental.
     */
    public float lastX;
    public float lastY;

    public NativeArcValueDial(Context context, NativeSettingsVisualEnvironment environment, NativeArcDialRange range, String contentDescription, AboutRepositoryRowExternalSyntheticLambda1 resetLabel, Function1<? super Integer, String> formatValue, Function1<? super Integer, String> describeValue, Function1<? super Float, Unit> change) {
        super(context);
        environment.getClass();
        this.environment = environment;
        this.range = range;
        this.resetActionId = R.id.silence_fit_reset;
        this.resetLabel = resetLabel;
        this.formatValue = formatValue;
        this.describeValue = describeValue;
        this.change = change;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG. This one Paint is reused for every shape, so onDraw
        // resets style, width, color and alpha before each shape.
        this.paint = new Paint(1);
        this.value = 6.0f;
        this.pointer = -1;
        this.valueLabel = ((ReverbEnvironment) this.environment).paragraph(context, formatValue.invoke(Integer.valueOf(MathKt.roundToInt(6.0f))), NativeTypographyRole.LABEL_LARGE, ((ReverbEnvironment) this.environment).theme.palette.onSurface);
        this.sizingValue = ((ReverbEnvironment) this.environment).paragraph(context, formatValue.invoke(Integer.valueOf(MathKt.roundToInt(18.0f))), NativeTypographyRole.LABEL_LARGE, ((ReverbEnvironment) this.environment).theme.palette.onSurface);
        // Index 0 (onSurfaceVariant) colors the unfilled track in onDraw, and index 1 (primary)
        // colors the filled arc, the knob and the focus ring.
        this.colors = new ViewColorTransition(this, new int[]{((ReverbEnvironment) this.environment).theme.palette.onSurfaceVariant, ((ReverbEnvironment) this.environment).theme.palette.primary}, (Function0) new SheetRootLambda0(this, (byte) 5), null);
        setWillNotDraw(false);
        addView(this.valueLabel);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO: the label is hidden so the dial itself is announced
        // as one node.
        this.valueLabel.setImportantForAccessibility(2);
        // 393216 is FOCUS_BLOCK_DESCENDANTS, which keeps key focus on the dial so onKeyDown
        // receives the arrow keys.
        setDescendantFocusability(393216);
        setFocusable(true);
        setImportantForAccessibility(1);
        setContentDescription(contentDescription);
        if (Build.VERSION.SDK_INT >= 29) {
            ReverbService$$ExternalSyntheticApiModelOutline0.m(this);
        }
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        canvas.getClass();
        super.onDraw(canvas);
        float density = ((ReverbEnvironment) this.environment).theme.density.density;
        float centerX = getWidth() / 2.0f;
        float centerY = this.faceHeight / 2.0f;
        // The radius is bound by both width and face height; e.g. density 2, width 208 px and
        // faceHeight 128 px give min(74.88, 53.76) = 53.76 px.
        float radius = Math.min(getWidth() * 0.36f, this.faceHeight * 0.42f);
        Paint.Style style = Paint.Style.STROKE;
        Paint paint = this.paint;
        paint.setStyle(style);
        ((ReverbEnvironment) this.environment).theme.appearance.getCalibration().getClass();
        paint.setStrokeWidth(3.0f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        ViewColorTransition viewColorTransition = this.colors;
        paint.setColor(viewColorTransition.color(0));
        // A disabled dial dims the track to alpha 45 and the filled arc below to 90.
        paint.setAlpha(true != isEnabled() ? 45 : 255);
        float left = centerX - radius;
        float top = centerY - radius;
        float right = centerX + radius;
        float bottom = centerY + radius;
        // Canvas angles run clockwise from the right, so starting at 135 degrees (bottom left) and
        // sweeping 270 leaves a gap at the bottom.
        canvas.drawArc(left, top, right, bottom, 135.0f, 270.0f, false, paint);
        paint.setColor(viewColorTransition.color(1));
        paint.setAlpha(true != isEnabled() ? 90 : 255);
        NativeArcDialRange nativeArcDialRange = this.range;
        float currentValue = this.value;
        nativeArcDialRange.getClass();
        double coerceIn = RangesKt.coerceIn(currentValue, -6.0f, 18.0f);
        // Maps -6..18 onto 0..1; e.g. value 6 gives (6 + 6) / 24 = 0.5, a sweep of 135 degrees,
        // ending straight up at 270 degrees.
        double fraction = (coerceIn - -6.0d) / 24.0d;
        double sweep = fraction * 270.0d;
        canvas.drawArc(left, top, right, bottom, 135.0f, (float) sweep, false, paint);
        double radians = Math.toRadians(135.0d + sweep);
        paint.setStyle(Paint.Style.FILL);
        // The knob sits at the sweep's end point; at value 6, cos 270° = 0 and sin 270° = -1 put
        // it one radius above the centre.
        float knobX = centerX + (((float) Math.cos(radians)) * radius);
        float knobY = centerY + (radius * ((float) Math.sin(radians)));
        ((ReverbEnvironment) this.environment).theme.appearance.getCalibration().getClass();
        canvas.drawCircle(knobX, knobY, 5.0f * density, paint);
        if (isFocused()) {
            paint.setStyle(style);
            paint.setStrokeWidth(2.0f * density);
            paint.setColor(viewColorTransition.color(1));
            paint.setAlpha(255);
            ((ReverbEnvironment) this.environment).theme.appearance.getCalibration().getClass();
            float cornerRadius = density * 12.0f;
            // The ring is inset by one dp, half the 2 dp stroke, so the whole stroke stays inside
            // the view bounds.
            canvas.drawRoundRect(density, density, getWidth() - density, getHeight() - density, cornerRadius, cornerRadius, paint);
        }
    }

    @Override // android.view.ViewGroup
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centres the label horizontally in the view and vertically within faceHeight, not the
        // full height, so any extra height from the parent lies below the face.
        int childLeft = (getWidth() - this.valueLabel.getMeasuredWidth()) / 2;
        int childTop = (this.faceHeight - this.valueLabel.getMeasuredHeight()) / 2;
        ParagraphView paragraphView = this.valueLabel;
        paragraphView.layout(childLeft, childTop, paragraphView.getMeasuredWidth() + childLeft, this.valueLabel.getMeasuredHeight() + childTop);
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ReverbTheme reverbTheme = ((ReverbEnvironment) this.environment).theme;
        float density = reverbTheme.density.density;
        reverbTheme.appearance.getCalibration().getClass();
        // Preferred width is 104 dp, subject to the parent's spec.
        int resolveSize = View.resolveSize(MathKt.roundToInt(104.0f * density), widthMeasureSpec);
        ((ReverbEnvironment) this.environment).bindParagraphStyle(this.sizingValue, NativeTypographyRole.LABEL_LARGE, ((ReverbEnvironment) this.environment).theme.palette.onSurface);
        // Both labels are measured with at most the resolved width and unbounded height, since
        // makeMeasureSpec(0, 0) is UNSPECIFIED.
        this.sizingValue.measure(NativeChoicesKt.atMost(resolveSize), View.MeasureSpec.makeMeasureSpec(0, 0));
        this.valueLabel.measure(NativeChoicesKt.atMost(resolveSize), View.MeasureSpec.makeMeasureSpec(0, 0));
        ((ReverbEnvironment) this.environment).theme.appearance.getCalibration().getClass();
        // The face is at least 64 dp tall, or 24 dp plus the label height when that is larger;
        // e.g. density 2 and a 40 px label give max(128, 88) = 128.
        this.faceHeight = Math.max(MathKt.roundToInt(64.0f * density), MathKt.roundToInt(24.0f * density) + this.sizingValue.getMeasuredHeight());
        setMeasuredDimension(resolveSize, View.resolveSize(this.faceHeight, heightMeasureSpec));
    }

    @Override // android.view.View
    public final boolean performClick() {
        // Always reports the click as handled.
        super.performClick();
        return true;
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        motionEvent.getClass();
        if (!isEnabled()) {
            return false;
        }
        // Masked actions: 0 down, 1 up, 2 move, 3 cancel, 6 pointer up.
        switch (motionEvent.getActionMasked()) {
            case 0:
                // Touch down only starts tracking; the value changes on later moves. The parent is
                // asked not to intercept until cancelDrag lifts the request.
                this.pointer = motionEvent.getPointerId(0);
                this.lastX = motionEvent.getX();
                this.lastY = motionEvent.getY();
                invalidate();
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                }
                break;
            case 1:
                // Up ends the drag before dispatching the click.
                cancelDrag();
                super.performClick();
                break;
            case 2:
                int findPointerIndex = motionEvent.findPointerIndex(this.pointer);
                // If the tracked pointer is no longer in the event, the drag ends and the event is
                // reported unhandled.
                if (findPointerIndex < 0) {
                    cancelDrag();
                    return false;
                }
                float x = motionEvent.getX(findPointerIndex);
                float y = motionEvent.getY(findPointerIndex);
                NativeArcDialRange nativeArcDialRange = this.range;
                float currentValue = this.value;
                float deltaX = x - this.lastX;
                float deltaY = y - this.lastY;
                float density = ((ReverbEnvironment) this.environment).theme.density.density;
                nativeArcDialRange.getClass();
                float step;
                // Float.compare ranks NaN above every value. A NaN or infinite value, delta or
                // density therefore yields no step, as does a non-positive density.
                if ((Float.compare(Math.abs(currentValue), 3.4028235E38f) > 0) || (Float.compare(Math.abs(deltaX), 3.4028235E38f) > 0) || (Float.compare(Math.abs(deltaY), 3.4028235E38f) > 0) || Float.compare(Math.abs(density), 3.4028235E38f) > 0 || density <= 0.0f) {
                    step = 0.0f;
                } else {
                    // Project the drag onto the arc's tangent at the current value.
                    float coerceIn = RangesKt.coerceIn(currentValue, -6.0f, 18.0f);
                    double sweep = ((coerceIn - -6.0d) / 24.0d) * 270.0d;
                    double radians = Math.toRadians(135.0d + sweep);
                    double tangentX = -Math.sin(radians);
                    double dx = deltaX;
                    double tangentY = Math.cos(radians);
                    double dy = deltaY;
                    // This is the component of the move along the arc's direction of increasing
                    // value; at value 6 the tangent is (1, 0), so dragging right raises the value.
                    double along = (tangentX * dx) + (tangentY * dy);
                    // A move almost perpendicular to the tangent, within a relative tolerance of
                    // 1e-7, counts as no step.
                    if (Math.abs(along) <= Math.hypot(dx, dy) * 1.0E-7d) {
                        step = 0.0f;
                    } else {
                        // 10 dp of tangential travel is one unit; e.g. density 2 and a 20 px drag
                        // along the tangent give 20 / 20 = 1.
                        step = (float) (along / (density * 10.0d));
                    }
                }
                // The start point advances on every move, even when step is 0 or setValue rejects
                // it, so deltas never pile up.
                this.lastX = x;
                this.lastY = y;
                setValue(this.value + step);
                break;
            case 3:
                cancelDrag();
                break;
            case 6:
                // Only lifting the tracked finger ends the drag. Control then falls into default,
                // which returns false because no drag is active.
                if (motionEvent.getPointerId(motionEvent.getActionIndex()) == this.pointer) {
                    cancelDrag();
                }
                // fall through
            default:
                // Other actions are consumed only while a drag is active.
                if (this.pointer == -1) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Ends a drag, lets the parent intercept again and redraws. It does nothing when no pointer is
     * tracked, so repeated calls from up, cancel, close and detach have no further effect.
     */
    public final void cancelDrag() {
        if (this.pointer != -1) {
            this.pointer = -1;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
            invalidate();
        }
    }

    @Override // android.view.View, android.view.KeyEvent.Callback
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        keyEvent.getClass();
        NativeArcDialRange nativeArcDialRange = this.range;
        // 19 and 22 are D-pad up and right, which raise the value by one; 20 and 21 are down and
        // left, which lower it.
        switch (keyCode) {
            case 19:
            case 22:
                // While enabled, the key is consumed even if the value is already at its limit; a
                // disabled dial returns false.
                if (!setValue(this.value + 1.0f) && !isEnabled()) {
                    break;
                }
                return true;
            case 20:
            case 21:
                if (!setValue(this.value - 1.0f) && !isEnabled()) {
                    break;
                }
                return true;
            // R: reset to the default value
            case 46:
                nativeArcDialRange.getClass();
                if (!setValue(6.0f) && !isEnabled()) {
                    break;
                }
                return true;
            // Home: minimum
            case 122:
                nativeArcDialRange.getClass();
                if (!setValue(-6.0f) && !isEnabled()) {
                    break;
                }
                return true;
            // End: maximum
            case 123:
                nativeArcDialRange.getClass();
                if (!setValue(18.0f) && !isEnabled()) {
                    break;
                }
                return true;
            default:
                return super.onKeyDown(keyCode, keyEvent);
        }
        return false;
    }

    @Override // android.view.View, android.view.KeyEvent.Callback
    public final boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        keyEvent.getClass();
        // Mirrors onKeyDown: the same keys are consumed on release while enabled, and otherwise
        // passed to the superclass.
        for (int handledKey : new int[]{46, 122, 123, 19, 20, 22, 21}) {
            if (handledKey == keyCode) {
                return isEnabled() || super.onKeyUp(keyCode, keyEvent);
            }
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override // android.view.View
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo accessibilityNodeInfo) {
        accessibilityNodeInfo.getClass();
        super.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
        // Reports the SeekBar class name so the node is described as a slider.
        accessibilityNodeInfo.setClassName("android.widget.SeekBar");
        this.range.getClass();
        // Range type 1 is RANGE_TYPE_FLOAT, spanning -6 to 18 and carrying the current value.
        accessibilityNodeInfo.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(1, -6.0f, 18.0f, this.value));
        // Actions are offered only while enabled, since setValue would reject them otherwise.
        if (isEnabled()) {
            accessibilityNodeInfo.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
            accessibilityNodeInfo.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            accessibilityNodeInfo.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
            // The custom reset action uses the same id that performAccessibilityAction checks.
            accessibilityNodeInfo.addAction(new AccessibilityNodeInfo.AccessibilityAction(this.resetActionId, (CharSequence) this.resetLabel.invoke()));
        }
    }

    @Override // android.view.View
    public final boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId()) {
            boolean handled = false;
            if (arguments != null) {
                // Set-progress with null arguments, or without the progress-value key, is reported
                // as not handled.
                Bundle progressArguments = arguments.containsKey("android.view.accessibility.action.ARGUMENT_PROGRESS_VALUE") ? arguments : null;
                if (progressArguments != null) {
                    handled = setValue(progressArguments.getFloat("android.view.accessibility.action.ARGUMENT_PROGRESS_VALUE"));
                }
            }
            return handled;
        }
        // 4096 and 8192 are the scroll-forward and scroll-backward action ids, each stepping by
        // one.
        if (action == 4096) {
            return setValue(this.value + 1.0f);
        }
        if (action == 8192) {
            return setValue(this.value - 1.0f);
        }
        if (action == this.resetActionId) {
            this.range.getClass();
            return setValue(6.0f);
        }
        return super.performAccessibilityAction(action, arguments);
    }

    /**
     * The only path that changes value. Returns false when disabled, for NaN or infinite input,
     * after close has cleared change, or when the clamped value equals the current one; e.g. at
     * 18, setValue(19) clamps to 18 and returns false.
     */
    public final boolean setValue(float f) {
        if (!isEnabled() || Float.compare(Math.abs(f), 3.4028235E38f) > 0 || this.change == null) {
            return false;
        }
        this.range.getClass();
        float coerceIn = RangesKt.coerceIn(f, -6.0f, 18.0f);
        if (coerceIn == this.value) {
            return false;
        }
        this.value = coerceIn;
        // Label and state description show the value rounded to an integer while value keeps the
        // fraction, so small drag steps add up before the text changes.
        this.valueLabel.setText(this.formatValue.invoke(Integer.valueOf(MathKt.roundToInt(this.value))));
        ViewCompat.setStateDescription(this, (CharSequence) this.describeValue.invoke(Integer.valueOf(MathKt.roundToInt(this.value))));
        invalidate();
        Function1<? super Float, Unit> listener = this.change;
        if (listener != null) {
            listener.invoke(Float.valueOf(this.value));
            return true;
        }
        return true;
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        // Afterwards change is null, so every setValue call returns false; the color transition is
        // closed too.
        cancelDrag();
        this.change = null;
        this.colors.close();
    }

    @Override // android.view.View
    public final void onCancelPendingInputEvents() {
        // Pending input is cancelled here, so any drag is dropped and the parent's intercept block
        // is lifted.
        cancelDrag();
        super.onCancelPendingInputEvents();
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        cancelDrag();
        super.onDetachedFromWindow();
    }
}
