/*
 * Each instance applies one fixed predicate or conversion, chosen by id. The weak-reference tests
 * serve NoiseTexture: id 0 prunes its pending queue and id 26 prunes its drawables list. The other
 * ids convert packed IntOffset and IntSize values, Dp and Float to and from their AnimationVector
 * forms, answer fixed predicates, pick a CoroutineDispatcher out of a context element, or
 * configure a six-second keyframes rotation.
 */
package garravan.ui.graphics;

import android.view.MotionEvent;
import android.view.View;

import app.garravan.reverb.RetentionMode;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineDispatcher;

import garravan.ui.animation.core.AnimationVector1D;
import garravan.ui.animation.core.AnimationVector2D;
import garravan.ui.animation.core.CubicBezierEasing;
import garravan.ui.animation.core.KeyframesSpec;
import garravan.ui.geometry.Offset;
import app.garravan.reverb.NativeDragPointerChange;
import garravan.ui.text.view.NativeTextSemanticsClip;
import garravan.ui.unit.Dp;
import garravan.ui.unit.IntOffset;
import garravan.ui.unit.IntSize;

/**
 * One-argument lambdas selected by [id]; ids 0, 25 and 26 match cleared [WeakReference]s.
 */
public final class NoiseTextureFunction2 implements Function1 {
    public final byte id;

    public NoiseTextureFunction2(byte id) {
        this.id = id;
    }

    public final Object invoke(Object obj) {
        switch (this.id) {
            // getClass() on the cast value throws a NullPointerException for a null argument
            // before the test runs; ids 25 and 26 repeat this exact test.
            case 0:
                ((WeakReference) obj).getClass();
                return ((WeakReference) obj).get() == null ? Boolean.TRUE : Boolean.FALSE;
            case 1:
                ((RetentionMode) obj).getClass();
                return ((RetentionMode) obj) == RetentionMode.TIME ? Boolean.TRUE : Boolean.FALSE;
            case 2:
                ((View) obj).getClass();
                return (View) obj;
            case 3:
                ((NativeDragPointerChange) obj).getClass();
                // Ids 3 and 7 always answer true, and ids 24 and 28 always false, whatever the
                // argument.
                return Boolean.TRUE;
            case 4:
                ((Boolean) obj).getClass();
                return Unit.INSTANCE;
            case 5:
                ((Integer) obj).getClass();
                return Unit.INSTANCE;
            case 6:
                ((Integer) obj).getClass();
                return Unit.INSTANCE;
            case 7:
                ((MotionEvent) obj).getClass();
                return Boolean.TRUE;
            case 8:
                // True only for null.
                return (obj != null ? Boolean.FALSE : Boolean.TRUE);
            case 9:
                CoroutineContext.Element element = (CoroutineContext.Element) obj;
                // Any other element gives null.
                if (element instanceof CoroutineDispatcher) {
                    return (CoroutineDispatcher) element;
                }
                return null;
            case 10:
                return obj;
            case 11:
                return new AnimationVector1D(((Float) obj).floatValue());
            case 12:
                IntOffset intOffset = (IntOffset) obj;
                long j = intOffset.packedValue;
                // The high 32 bits give the first value, kept signed by the arithmetic shift; the
                // low 32 bits, masked and cast, give the second with its own sign, so packed
                // 0x00000003FFFFFFFF yields (3, -1).
                return new AnimationVector2D((int) (j >> 32), (int) (j & 4294967295L));
            case 13:
                AnimationVector2D animationVector2D = (AnimationVector2D) obj;
                animationVector2D.getClass();
                // The inverse of id 12, with rounding: (2.6, -1.4) rounds to 3 and -1 and packs to
                // 0x00000003FFFFFFFF; masking the low half keeps a negative second value from
                // overwriting the high bits.
                long packed = (Math.round(animationVector2D.v2) & 4294967295L) | ((long) Math.round(animationVector2D.v1) << 32);
                return new IntOffset(packed);
            case 14:
                IntSize intSize = (IntSize) obj;
                long j2 = intSize.packedValue;
                return new AnimationVector2D((int) (j2 >> 32), (int) (j2 & 4294967295L));
            case 15:
                AnimationVector2D animationVector2D2 = (AnimationVector2D) obj;
                animationVector2D2.getClass();
                int width = Math.round(animationVector2D2.v1);
                // Sizes are clamped at zero after rounding, so (10.5, -3.2) becomes width 11,
                // height 0.
                if (width < 0) {
                    width = 0;
                }
                int roundedHeight = Math.round(animationVector2D2.v2);
                int height = roundedHeight >= 0 ? roundedHeight : 0;
                return new IntSize((height & 4294967295L) | ((long) width << 32));
            case 16:
                AnimationVector1D animationVector1D = (AnimationVector1D) obj;
                animationVector1D.getClass();
                return Float.valueOf(animationVector1D.value);
            case 17:
                return new AnimationVector1D(((Dp) obj).value);
            case 18:
                AnimationVector1D animationVector1D2 = (AnimationVector1D) obj;
                animationVector1D2.getClass();
                return new Dp(animationVector1D2.value);
            case 19:
                ((View) obj).getClass();
                return Unit.INSTANCE;
            case 20:
                KeyframesSpec.KeyframesSpecConfig config = (KeyframesSpec.KeyframesSpecConfig) obj;
                // The cycle is four 300 ms moves and four 1200 ms holds: 90° at 300..1500 ms, 180°
                // at 1800..3000, 270° at 3300..4500 and 360° from 4800 to the end; only the first
                // keyframe gets an easing.
                config.durationMillis = 6000;
                // Quarter turns, each reached quickly and then held.
                Float angle90 = 90.0f;
                config.at(angle90, 300).easing = new CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f);
                config.at(angle90, 1500);
                Float angle180 = 180.0f;
                config.at(angle180, 1800);
                config.at(angle180, 3000);
                Float angle270 = 270.0f;
                config.at(angle270, 3300);
                config.at(angle270, 4500);
                Float angle360 = 360.0f;
                config.at(angle360, 4800);
                config.at(angle360, 6000);
                return Unit.INSTANCE;
            case 21:
                ((View) obj).getClass();
                return NativeTextSemanticsClip.Unclipped.INSTANCE;
            case 22:
                ((View) obj).getClass();
                return Unit.INSTANCE;
            case 23:
                ((View) obj).getClass();
                return Unit.INSTANCE;
            case 24:
                ((NativeDragPointerChange) obj).getClass();
                return Boolean.FALSE;
            case 25:
                ((WeakReference) obj).getClass();
                return ((WeakReference) obj).get() == null ? Boolean.TRUE : Boolean.FALSE;
            case 26:
                ((WeakReference) obj).getClass();
                return ((WeakReference) obj).get() == null ? Boolean.TRUE : Boolean.FALSE;
            case 27:
                ((Boolean) obj).getClass();
                return Unit.INSTANCE;
            case 28:
                ((NativeDragPointerChange) obj).getClass();
                return Boolean.FALSE;
            default:
                // True when the float held in the low 32 bits of the packed Offset is below zero;
                // -0.0 and NaN give false. Any id not listed, including negative bytes, lands
                // here.
                return Float.intBitsToFloat((int) (((Offset) obj).packedValue & 4294967295L)) < 0.0f ? Boolean.TRUE : Boolean.FALSE;
        }
    }
}
