/*
 * Holds one shared instance and carries no state.
 */
package garravan.ui.reverb;

public final class ReverbTextSurface {
   public static final ReverbTextSurface INSTANCE = new ReverbTextSurface();
}
