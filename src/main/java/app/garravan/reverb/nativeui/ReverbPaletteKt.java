/*
 * Turns palette inputs into packed ARGB ints and turns quick-tile durations into amount and unit
 * pairs, all through static functions with no shared state. dynamic31$neutralTone looks for an
 * sRGB color that matches a hue, a chroma and an L* tone. It first tries a short Newton solve
 * under the Frame.Default viewing conditions. If that gives nothing, it searches the RGB cube
 * edges and then bisects across CamUtils.CRITICAL_PLANES. The two quick-tile functions work as a
 * pair: quickTileRepresentableSeconds rounds any int to a value that quickTileAmountAndUnit
 * accepts, and quickTileAmountAndUnit splits that value into an amount and a QuickSaveUnit.
 */
package app.garravan.reverb.nativeui;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import app.garravan.reverb.QuickSaveUnit;
import app.garravan.reverb.PcmStereoFrame;
import garravan.ui.graphics.hct.CamUtils;
import garravan.ui.graphics.hct.Frame;

import kotlin.Pair;
import kotlin.ranges.RangesKt;

public abstract class ReverbPaletteKt {
    /**
     * Replaces the top byte of color with alpha, which is clamped to 0..1 and rounded to 0..255;
     * the RGB bits are kept. For example, alpha 0.5 gives 127.5 + 0.5 = 128, so the top byte is
     * 0x80, and alpha 2 clamps to 0xFF.
     */
    public static final int reverbColorWithAlpha(float alpha, int color) {
        float clampedAlpha = RangesKt.coerceIn(alpha, 0.0f, 1.0f);
        return (((int) ((clampedAlpha * 255.0f) + 0.5f)) << 24) | (color & 16777215);
    }

    /**
     * Returns an opaque ARGB color for the hue (left) and chroma (right) at the given L* tone, falling back
     * to a bisection search when the iterative solve finds no in-gamut color.
     */
    public static final int dynamic31$neutralTone(PcmStereoFrame cam, float tone) {
        double hue = cam.left;
        double chroma = cam.right;
        double lightness = tone;
        // Hue is ignored in this branch: near-zero chroma and tones at or beyond the ends of
        // 0..100 just scale the D65 white point by the tone.
        if (chroma < 1.0E-4d || lightness < 1.0E-4d || lightness > 99.9999d) {
            // Achromatic or extreme tone: convert L* straight to sRGB through XYZ.
            double fy = (16.0d + lightness) / 116.0d;
            double yNormalized = lightness > 8.0d ? fy * fy * fy : lightness / 903.2962962962963d;
            double cube = fy * fy * fy;
            double xzNormalized = cube > 0.008856451679035631d ? cube : lightness / 903.2962962962963d;
            float[] whitePoint = CamUtils.WHITE_POINT_D65;
            double x = xzNormalized * whitePoint[0];
            double y = yNormalized * whitePoint[1];
            double z = xzNormalized * whitePoint[2];
            double[][] xyzToSrgb = CamUtils.XYZ_TO_SRGB;
            double r = xyzToSrgb[0][0] * x + xyzToSrgb[0][1] * y + xyzToSrgb[0][2] * z;
            double g = xyzToSrgb[1][0] * x + xyzToSrgb[1][1] * y + xyzToSrgb[1][2] * z;
            double b = xyzToSrgb[2][0] * x + xyzToSrgb[2][1] * y + xyzToSrgb[2][2] * z;
            int redInt = CamUtils.delinearized(r);
            int greenInt = CamUtils.delinearized(g);
            int blueInt = CamUtils.delinearized(b);
            return (blueInt & 0xff) | ((redInt & 0xff) << 16 | 0xff000000 | (greenInt & 0xff) << 8);
        }
        // Java's % keeps the sign, so -30 stays -30 and is shifted to 330 before it is converted
        // to radians.
        double hueDegrees = hue % 360.0d;
        double hueRadians = Math.toRadians(hueDegrees < 0.0d ? hueDegrees + 360.0d : hueDegrees);
        // Target Y is on a 0..100 scale. Tone 50 gives about 0.569³·100 ≈ 18.4, so the first J
        // guess below is about 4.29·11 ≈ 47.
        double y = (lightness > 8.0d ? Math.pow((lightness + 16.0d) / 116.0d, 3.0d) : lightness / 903.2962962962963d) * 100.0d;
        // Initial guess for J, refined below by Newton's method on the target Y.
        double j = Math.sqrt(y) * 11.0d;
        Frame frame = Frame.Default;
        // These hue factors depend only on the hue and the frame, not on J, so they are computed
        // once outside the loop.
        double tInnerCoeff = 1.0d / Math.pow(1.64d - Math.pow(0.29d, frame.n), 0.73d);
        double eHue = (Math.cos(hueRadians + 2.0d) + 3.8d) * 0.25d * 3846.153846153846d * frame.nc * frame.ncb;
        double hueSin = Math.sin(hueRadians);
        double hueCos = Math.cos(hueRadians);
        double[] yFromLinrgb = CamUtils.Y_FROM_LINRGB;
        int argb = 0;
        // Runs at most five passes. argb stays 0 if a pass goes below zero in any linear channel
        // or gives non-positive Y. Every accepted result carries an opaque alpha byte, so 0 can
        // only mean that the fallback search is needed.
        for (int iteration = 0; iteration < 5; iteration++) {
            double jNormalized = j / 100.0d;
            double alpha = chroma == 0.0d || j == 0.0d ? 0.0d : chroma / Math.sqrt(jNormalized);
            double t = Math.pow(alpha * tInnerCoeff, 1.1111111111111112d);
            double ac = Math.pow(jNormalized, 1.0d / frame.c / frame.z) * frame.aw / frame.nbb;
            double gamma = (0.305d + ac) * 23.0d * t / (108.0d * t * hueSin + (11.0d * t * hueCos + 23.0d * eHue));
            double a = gamma * hueCos;
            double bValue = gamma * hueSin;
            double p2 = ac * 460.0d;
            double rA = CamUtils.inverseChromaticAdaptation((288.0d * bValue + (451.0d * a + p2)) / 1403.0d);
            double gA = CamUtils.inverseChromaticAdaptation((p2 - 891.0d * a - 261.0d * bValue) / 1403.0d);
            double bA = CamUtils.inverseChromaticAdaptation((p2 - a * 220.0d - bValue * 6300.0d) / 1403.0d);
            double[][] linrgbFromScaledDiscount = CamUtils.LINRGB_FROM_SCALED_DISCOUNT;
            double[] redRow = linrgbFromScaledDiscount[0];
            double linR = redRow[0] * rA + redRow[1] * gA + redRow[2] * bA;
            double[] greenRow = linrgbFromScaledDiscount[1];
            double linG = greenRow[0] * rA + greenRow[1] * gA + greenRow[2] * bA;
            double[] blueRow = linrgbFromScaledDiscount[2];
            double linB = rA * blueRow[0] + gA * blueRow[1] + bA * blueRow[2];
            if (linR < 0.0d || linG < 0.0d || linB < 0.0d) {
                break;
            }
            double fnj = yFromLinrgb[0] * linR + yFromLinrgb[1] * linG + yFromLinrgb[2] * linB;
            if (fnj <= 0.0d) {
                break;
            }
            // A pass is accepted when Y is within 0.002 of the target, or on the last pass.
            // Otherwise the step treats Y as growing with J squared, so dY/dJ ≈ 2Y/J.
            if (iteration != 4) {
                double delta = fnj - y;
                if (!(Math.abs(delta) < 0.002d)) {
                    j -= delta * j / (2.0d * fnj);
                    continue;
                }
            }
            // The color is written only when no linear channel exceeds 100.01. An over-bright
            // solution leaves argb at 0 and falls through to the search.
            if (!(linR > 100.01d) && !(linG > 100.01d) && !(linB > 100.01d)) {
                argb = (CamUtils.delinearized(linR) & 0xff) << 16 | 0xff000000
                        | (CamUtils.delinearized(linG) & 0xff) << 8 | CamUtils.delinearized(linB) & 0xff;
            }
            break;
        }
        if (argb != 0) {
            return argb;
        }
        // No exact solution: bisect along the edges of the RGB cube for the target Y.
        double[] left = {-1.0d, -1.0d, -1.0d};
        // Both ends start as the miss marker. Later code replaces these arrays rather than writing
        // into them, so the shared reference is never written through.
        double[] right = left;
        boolean initialized = false;
        double leftHue = 0.0d;
        double rightHue = 0.0d;
        boolean uncut = true;
        // Walks the twelve edges of the linear RGB cube, with each channel in 0..100. For n 0-3
        // red is free, for 4-7 green, for 8-11 blue; the other two channels sit at the corners
        // given by coordA and coordB, and the linear Y equation is solved for the free channel.
        for (int n = 0; n < 12; n++) {
            double coordA = (n % 4) <= 1 ? 0.0d : 100.0d;
            double coordB = (n % 2) == 0 ? 0.0d : 100.0d;
            double[] candidate;
            if (n < 4) {
                double root = (y - yFromLinrgb[1] * coordA - yFromLinrgb[2] * coordB) / yFromLinrgb[0];
                // A first element of -1 marks an edge that does not reach the target Y within the
                // range CamUtils.isBounded checks; such edges are skipped below.
                if (CamUtils.isBounded(root)) {
                    candidate = new double[]{root, coordA, coordB};
                } else {
                    candidate = new double[]{-1.0d, -1.0d, -1.0d};
                }
            } else if (n < 8) {
                double root = (y - yFromLinrgb[0] * coordB - yFromLinrgb[2] * coordA) / yFromLinrgb[1];
                if (CamUtils.isBounded(root)) {
                    candidate = new double[]{coordB, root, coordA};
                } else {
                    candidate = new double[]{-1.0d, -1.0d, -1.0d};
                }
            } else {
                double root = (y - yFromLinrgb[0] * coordA - yFromLinrgb[1] * coordB) / yFromLinrgb[2];
                if (CamUtils.isBounded(root)) {
                    candidate = new double[]{coordA, coordB, root};
                } else {
                    candidate = new double[]{-1.0d, -1.0d, -1.0d};
                }
            }
            // The first hit becomes both ends. After that, any hit while still uncut, or any hit
            // whose hue lies between the current ends, replaces whichever end keeps the target hue
            // between left and right.
            if (!(candidate[0] < 0.0d)) {
                double candidateHue = CamUtils.hueOf(candidate);
                if (!initialized) {
                    left = candidate;
                    right = left;
                    leftHue = candidateHue;
                    rightHue = leftHue;
                    initialized = true;
                } else if (uncut || CamUtils.areInCyclicOrder(leftHue, candidateHue, rightHue)) {
                    if (CamUtils.areInCyclicOrder(leftHue, hueRadians, candidateHue)) {
                        right = candidate;
                        uncut = false;
                        rightHue = candidateHue;
                    } else {
                        left = candidate;
                        uncut = false;
                        leftHue = candidateHue;
                    }
                }
            }
        }
        // Bisects the bracketing segment one axis at a time. Cuts land only on CRITICAL_PLANES
        // entries whose indices lie between the delinearized values of the two ends.
        double[][] segment = {left, right};
        double[] segmentLeft = segment[0];
        double segmentLeftHue = CamUtils.hueOf(segmentLeft);
        double[] segmentRight = segment[1];
        for (int axis = 0; axis < 3; axis++) {
            if (!(segmentLeft[axis] == segmentRight[axis])) {
                int leftPlane;
                int rightPlane;
                // The floor/ceil choice depends on which way the axis runs, so the index range
                // always spans the ends from outside.
                if (segmentLeft[axis] < segmentRight[axis]) {
                    leftPlane = (int) Math.floor(CamUtils.trueDelinearized(segmentLeft[axis]) - 0.5d);
                    rightPlane = (int) Math.ceil(CamUtils.trueDelinearized(segmentRight[axis]) - 0.5d);
                } else {
                    leftPlane = (int) Math.ceil(CamUtils.trueDelinearized(segmentLeft[axis]) - 0.5d);
                    rightPlane = (int) Math.floor(CamUtils.trueDelinearized(segmentRight[axis]) - 0.5d);
                }
                for (int step = 0; step < 8; step++) {
                    // Bisection on this axis stops once the two plane indices are adjacent or
                    // equal.
                    if (!(Math.abs((double) (rightPlane - leftPlane)) <= 1.0d)) {
                        int midPlane = (int) Math.floor((leftPlane + rightPlane) / 2.0d);
                        double midPlaneCoordinate = CamUtils.CRITICAL_PLANES[midPlane];
                        double sourceCoordinate = segmentLeft[axis];
                        double targetCoordinate = segmentRight[axis];
                        // Gives the fraction of the way along the segment where this axis meets
                        // the plane; the other two channels are interpolated by the same fraction.
                        double intercept = targetCoordinate != sourceCoordinate ? (midPlaneCoordinate - sourceCoordinate) / (targetCoordinate - sourceCoordinate) : targetCoordinate;
                        double[] mid = {(segmentRight[0] - segmentLeft[0]) * intercept + segmentLeft[0], (segmentRight[1] - segmentLeft[1]) * intercept + segmentLeft[1], (segmentRight[2] - segmentLeft[2]) * intercept + segmentLeft[2]};
                        double midHue = CamUtils.hueOf(mid);
                        // Keeps the half whose hue range still contains the target hue.
                        if (CamUtils.areInCyclicOrder(segmentLeftHue, hueRadians, midHue)) {
                            segmentRight = mid;
                            rightPlane = midPlane;
                        } else {
                            segmentLeft = mid;
                            leftPlane = midPlane;
                            segmentLeftHue = midHue;
                        }
                    }
                }
            }
        }
        // The result is the midpoint of the narrowed segment, packed as opaque ARGB.
        double midR = (segmentLeft[0] + segmentRight[0]) / 2.0d;
        double midG = (segmentLeft[1] + segmentRight[1]) / 2.0d;
        double midB = (segmentLeft[2] + segmentRight[2]) / 2.0d;
        return (CamUtils.delinearized(midR) & 0xff) << 16 | 0xff000000 | (CamUtils.delinearized(midG) & 0xff) << 8
                | CamUtils.delinearized(midB) & 0xff;
    }

    /**
     * Splits 1..86400 seconds into the largest fitting unit: whole hours first, then whole minutes
     * up to 999, then seconds up to 999. For example, 7200 gives (2, HOURS), 120 gives (2,
     * MINUTES) and 90 gives (90, SECONDS). 1030 is neither whole minutes nor at most 999, so it
     * reaches the second message. That case and out-of-range input pass a message to
     * DifferentialMotionFlingController$$ExternalSyntheticLambda0.m and return null.
     */
    public static final Pair quickTileAmountAndUnit(int seconds) {
        if (!(seconds >= 1 && seconds < 86401)) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
            return null;
        }
        if (seconds % 3600 == 0) {
            return new Pair(Integer.valueOf(seconds / 3600), QuickSaveUnit.HOURS);
        }
        if (seconds % 60 == 0 && seconds / 60 <= 999) {
            return new Pair(Integer.valueOf(seconds / 60), QuickSaveUnit.MINUTES);
        }
        if (seconds <= 999) {
            return new Pair(Integer.valueOf(seconds), QuickSaveUnit.SECONDS);
        }
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Tile duration must use whole minutes or hours");
        return null;
    }

    /**
     * Rounds any int to a value quickTileAmountAndUnit accepts. Values below 1 become 1 and values
     * up to 999 are kept. Values up to 59940 (999 minutes) are floored to a whole minute but never
     * below 999. Anything larger is capped at 86400 and floored to a whole hour, but never below
     * 59940. For example, 1000 floors to 960 and returns 999, 1030 returns 1020, and 60000 floors
     * to 57600 and returns 59940.
     */
    public static final int quickTileRepresentableSeconds(int seconds) {
        if (seconds <= 999) {
            return seconds < 1 ? 1 : seconds;
        }
        if (seconds <= 59940) {
            return Math.max(999, (seconds / 60) * 60);
        }
        return Math.max(59940, (seconds > 86400 ? 86400 : seconds) / 3600 * 3600);
    }
}
