/*
 * Holds a single precomputed float constant.
 */
package app.garravan.reverb.nativeui;

public abstract class NativeSpringFineSeekStateKt {
   /**
    * This is cosh(3.4) minus one, about 14.0, computed once when the class loads.
    */
   public static final float fineSeekReturnDenominator = (float) Math.cosh(3.4F) - 1.0F;
}
