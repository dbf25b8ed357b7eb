/*
 * Clips a touch rectangle to the screen and allows some overhang. For a rect not wholly off
 * screen, a candidate left and top are chosen. When the rect is smaller than the minimum, they
 * come from a minimum-size box centred on it. When it is larger, they are held no further than
 * half the minimum size before the origin. The rect keeps its own edges inside these candidates,
 * and the right and bottom limits are derived from them.
 */
package app.garravan.reverb;

import garravan.ui.geometry.Rect;

public abstract class NativeOnboardingTouchBoundsKt {

    // Both sizes pack the width as a float in the high 32 bits and the height in the low 32 bits.
    public static final Rect nativeOnboardingClipTouchBounds_r1_QZck(Rect rect, long screenSize, long minimumTouchSize) {
        // Example, screen 1000 wide, minimum 48: a rect from 1020 to 1040 is outside, so the
        // limits become 0 and 1000. The clipped rect runs from 1020 to 1000, which is empty, so
        // Rect.Zero is returned.
        boolean outsideContainer = rect.right < 0.0f || rect.left > Float.intBitsToFloat((int) (screenSize >> 32))
                || rect.bottom < 0.0f || rect.top > Float.intBitsToFloat((int) (screenSize & 4294967295L));
        float horizontalPadding = (Float.intBitsToFloat((int) (minimumTouchSize >> 32)) - (rect.right - rect.left)) / 2.0f;
        float verticalPadding = (Float.intBitsToFloat((int) (minimumTouchSize & 4294967295L)) - (rect.bottom - rect.top)) / 2.0f;

        float centeredTop = 0.0f;
        float outsideCenteredLeft = rect.left;
        if (!outsideContainer) {
            if (horizontalPadding > 0.0f) {
                outsideCenteredLeft -= horizontalPadding;
            } else {
                float minimumLeft = -Float.intBitsToFloat((int) (minimumTouchSize >> 32)) / 2.0f;
                if (rect.left < minimumLeft) {
                    outsideCenteredLeft = minimumLeft;
                }
            }
        } else {
            outsideCenteredLeft = 0.0f;
        }

        float outsideCenteredTop = rect.top;
        if (!outsideContainer) {
            if (verticalPadding > 0.0f) {
                centeredTop = outsideCenteredTop - verticalPadding;
            } else {
                float minimumTop = -Float.intBitsToFloat((int) (minimumTouchSize & 4294967295L)) / 2.0f;
                centeredTop = rect.top < minimumTop ? minimumTop : outsideCenteredTop;
            }
        } else {
            centeredTop = 0.0f;
        }
        // Example, screen 1000 wide, minimum 48, rect from 980 to 1100: the candidate left is 980,
        // so maxRight is min(1048, max(1000, 1028)) = 1028 and the right edge is clipped there.
        float maxRight = Math.min(Float.intBitsToFloat((int) (minimumTouchSize >> 32)) + Float.intBitsToFloat((int) (screenSize >> 32)), Math.max(Float.intBitsToFloat((int) (screenSize >> 32)), Float.intBitsToFloat((int) (minimumTouchSize >> 32)) + outsideCenteredLeft));
        float maxBottom = Math.min(Float.intBitsToFloat((int) (minimumTouchSize & 4294967295L)) + Float.intBitsToFloat((int) (screenSize & 4294967295L)), Math.max(Float.intBitsToFloat((int) (screenSize & 4294967295L)), Float.intBitsToFloat((int) (minimumTouchSize & 4294967295L)) + centeredTop));
        Rect clipped = new Rect(Math.max(rect.left, outsideCenteredLeft), Math.max(rect.top, centeredTop), Math.min(rect.right, maxRight), Math.min(rect.bottom, maxBottom));

        if (clipped.isEmpty()) {
            return Rect.Zero;
        }
        return clipped;
    }
}
