/*
 * Supplies the outlines for a set of icons and paints one of them as a solid black mask onto a
 * caller's Canvas. Each icon's Path sits behind a static kotlin Lazy, so its geometry is built on
 * the first getValue call and that same Path object is reused by every later draw. Three builders
 * are written out here; the others are Function0 classes held in separate files. drawMask maps the
 * icon enum's ordinal to its Path (two for reset), puts the shared Paint into a known state, picks
 * fill or stroke, and draws in 24-unit viewport coordinates, leaving any scaling to the canvas's
 * current matrix. The Paint is changed in place and is not restored afterwards.
 */
package app.garravan.reverb.nativeui;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;


import app.garravan.reverb.NativeRangeExportOwner$$ExternalSyntheticLambda3;
import app.garravan.reverb.RecordingRecompressionKt$$ExternalSyntheticLambda0;
import app.garravan.reverb.RecordingRecompressionKt$$ExternalSyntheticLambda1;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

// Path geometry for the Reverb icon set, in a 24x24 viewport. Each icon
// builds its Path once, lazily on first access.
public abstract class ReverbIconPaths {
    //  0 — Settings (gear).
    public static final Lazy settingsPath0$delegate = LazyKt.lazy(new Function0<Path>() {
        // Runs on the first getValue of this delegate, under kotlin's default synchronized lazy
        // mode. The returned Path is then shared by every caller, so transforming or resetting it
        // would change all later draws of the gear.
        @Override
        public final Path invoke() {
            Path path = new Path();
            // The non-zero WINDING rule is what turns the second contour into a hole. The rim and
            // the inner circle are traced in opposite directions, so their windings cancel to zero
            // inside the circle and it stays unpainted.
            path.setFillType(Path.FillType.WINDING);
            // Starts at the right edge of the rim, (19.5, 12), and climbs through the teeth to the
            // top at y = 2. It then goes round the left edge at x = 4.5 and the bottom at y = 22,
            // which is counter-clockwise on screen, where y grows downward.
            path.moveTo(19.5f, 12f);
            // Relative calls add their offsets to the current point. This curve ends at (19.5 −
            // 0.03, 12 − 0.68) = (19.47, 11.32), and the next rLineTo reaches (21.33, 9.91), the
            // outer face of a tooth.
            path.rCubicTo(0f, -0.23f, -0.01f, -0.45f, -0.03f, -0.68f);
            path.rLineTo(1.86f, -1.41f);
            path.rCubicTo(0.4f, -0.3f, 0.51f, -0.86f, 0.26f, -1.3f);
            path.rLineTo(-1.87f, -3.23f);
            path.rCubicTo(-0.25f, -0.44f, -0.79f, -0.62f, -1.25f, -0.42f);
            path.rLineTo(-2.15f, 0.91f);
            path.rCubicTo(-0.37f, -0.26f, -0.76f, -0.49f, -1.17f, -0.68f);
            path.rLineTo(-0.29f, -2.31f);
            // Absolute and relative steps are mixed here. Editing one coordinate shifts every
            // later relative segment until the next absolute call, which here re-anchors the path
            // at (13.87, 2).
            path.cubicTo(14.8f, 2.38f, 14.37f, 2f, 13.87f, 2f);
            path.rLineTo(-3.73f, 0f);
            path.cubicTo(9.63f, 2f, 9.2f, 2.38f, 9.14f, 2.88f);
            path.lineTo(8.85f, 5.19f);
            path.rCubicTo(-0.41f, 0.19f, -0.8f, 0.42f, -1.17f, 0.68f);
            path.lineTo(5.53f, 4.96f);
            path.rCubicTo(-0.46f, -0.2f, -1f, -0.02f, -1.25f, 0.42f);
            path.lineTo(2.41f, 8.62f);
            path.rCubicTo(-0.25f, 0.44f, -0.14f, 0.99f, 0.26f, 1.3f);
            path.rLineTo(1.86f, 1.41f);
            path.cubicTo(4.51f, 11.55f, 4.5f, 11.77f, 4.5f, 12f);
            path.rCubicTo(0f, 0.22999954f, 0.01f, 0.45f, 0.03f, 0.68f);
            path.rLineTo(-1.86f, 1.41f);
            path.rCubicTo(-0.4f, 0.3f, -0.51f, 0.86f, -0.26f, 1.3f);
            path.rLineTo(1.87f, 3.23f);
            path.rCubicTo(0.25f, 0.44f, 0.79f, 0.62f, 1.25f, 0.42f);
            path.rLineTo(2.15f, -0.91f);
            path.rCubicTo(0.37f, 0.26f, 0.76f, 0.49f, 1.17f, 0.68f);
            path.rLineTo(0.29f, 2.31f);
            path.cubicTo(9.2f, 21.62f, 9.63f, 22f, 10.13f, 22f);
            path.rLineTo(3.73f, 0f);
            path.rCubicTo(0.5f, 0f, 0.93f, -0.38f, 0.99f, -0.88f);
            path.rLineTo(0.29f, -2.31f);
            path.rCubicTo(0.41f, -0.19f, 0.8f, -0.42f, 1.17f, -0.68f);
            path.rLineTo(2.15f, 0.91f);
            path.rCubicTo(0.46f, 0.2f, 1f, 0.02f, 1.25f, -0.42f);
            path.rLineTo(1.87f, -3.23f);
            path.rCubicTo(0.25f, -0.44f, 0.14f, -0.99f, -0.26f, -1.3f);
            path.rLineTo(-1.86f, -1.41f);
            path.cubicTo(19.49f, 12.45f, 19.5f, 12.23f, 19.5f, 12f);
            path.close();
            // Second contour: a circle of radius 3.5 centred on (12.04, 12), started at its bottom
            // point. It runs bottom, left, top, right, which is clockwise on screen and opposite
            // to the rim. Each quarter is one cubic with control offsets of 1.93, about 0.55 ×
            // 3.5, the usual ratio for approximating a circle with cubics.
            path.moveTo(12.04f, 15.5f);
            path.rCubicTo(-1.93f, 0f, -3.5f, -1.57f, -3.5f, -3.5f);
            path.rCubicTo(0f, -1.9300003f, 1.57f, -3.5f, 3.5f, -3.5f);
            path.rCubicTo(1.9300003f, 0f, 3.5f, 1.57f, 3.5f, 3.5f);
            path.cubicTo(15.54f, 13.93f, 13.97f, 15.5f, 12.04f, 15.5f);
            path.close();
            return path;
        }
    });
    //  1 — Incidents.
    public static final Lazy incidentsPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda11());
    //  2 — Share.
    public static final Lazy sharePath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda22());
    //  3 — Copy.
    public static final Lazy copyPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda27());
    //  4 — Delete.
    public static final Lazy deletePath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda28());
    //  5 — Edit.
    public static final Lazy editPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda29());
    //  6 — Info.
    public static final Lazy infoPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda30());
    //  7 — Close.
    public static final Lazy closePath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda31());
    //  8 — Trim.
    public static final Lazy trimPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda32());
    //  9 — Back.
    public static final Lazy backPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda33());
    // 10 — Check.
    public static final Lazy checkPath0$delegate = LazyKt.lazy(new Function0<Path>() {
        // Builds the check mark as a filled outline rather than a stroked line, so drawMask fills
        // it like most of the other icons.
        @Override
        public final Path invoke() {
            Path path = new Path();
            path.setFillType(Path.FillType.WINDING);
            // Starts at the inner corner (9, 16.17) and runs down-left along the upper edge of the
            // short arm to (5.53, 12.7).
            path.moveTo(9f, 16.17f);
            path.lineTo(5.53f, 12.7f);
            // These two cubics round the end of the short arm, going (5.53, 12.7) → (4.12, 12.7) →
            // (4.12, 14.11). The arm's two edges are offset by (−1.41, 1.41), a distance of 2, so
            // the arm is 2 units thick.
            path.rCubicTo(-0.39f, -0.39f, -1.02f, -0.39f, -1.41f, 0f);
            path.rCubicTo(-0.39f, 0.39f, -0.39f, 1.02f, 0f, 1.41f);
            // Runs along the lower edge of the short arm to (8.3, 18.29). The next cubic rounds
            // the bottom vertex, ending at (9.71, 18.29).
            path.rLineTo(4.18f, 4.18f);
            path.rCubicTo(0.39f, 0.39f, 1.02f, 0.39f, 1.41f, 0f);
            // Runs along the lower edge of the long arm up to (20.29, 7.71). The two cubics after
            // it round the tip, ending at (18.88, 6.3), and lineTo(9, 16.17) returns along the
            // upper edge to the start point.
            path.lineTo(20.29f, 7.71f);
            path.rCubicTo(0.39f, -0.39f, 0.39f, -1.02f, 0f, -1.41f);
            path.rCubicTo(-0.39f, -0.39f, -1.02f, -0.39f, -1.41f, 0f);
            path.lineTo(9f, 16.17f);
            path.close();
            return path;
        }
    });
    // 11 — Checkbox checked.
    public static final Lazy checkedPath0$delegate = LazyKt.lazy(new NativeRangeExportOwner$$ExternalSyntheticLambda3((byte) 1));
    // 12 — Checkbox unchecked.
    public static final Lazy uncheckedPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda3());
    // 13 — Multi-select.
    public static final Lazy multiSelectPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda4((byte) 0));
    // 14 — Play.
    public static final Lazy playPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda5());
    // 15 — Pause.
    public static final Lazy pausePath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda6());
    // 16 — Save.
    public static final Lazy savePath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda7());
    // 17 — Export range; drawn as a stroke.
    public static final Lazy exportRangePath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda8());
    // 18 — Library.
    public static final Lazy libraryPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda9());
    // 19 — Audio file: a page with a folded corner carrying a note.
    public static final Lazy audioFilePath0$delegate = LazyKt.lazy(new Function0<Path>() {
        // Builds three contours in one Path: the page outline, the note and the folded corner.
        // Both inner shapes are traced opposite to the page, so the WINDING rule leaves them
        // unpainted and they show as cut-outs in the black mask.
        @Override
        public final Path invoke() {
            Path path = new Path();
            path.setFillType(Path.FillType.WINDING);
            // The page spans x 4 to 20 and y 2 to 22. Its top edge runs leftward, its left edge
            // down, its bottom rightward and its right edge up, which is counter-clockwise on
            // screen.
            path.moveTo(19.41f, 7.41f);
            // This is the diagonal of the cut corner, from (19.41, 7.41) to (14.58, 2.58). The
            // cubic after it rounds into the top edge at (13.17, 2).
            path.rLineTo(-4.83f, -4.83f);
            path.cubicTo(14.21f, 2.21f, 13.7f, 2f, 13.17f, 2f);
            path.lineTo(6f, 2f);
            path.cubicTo(4.9f, 2f, 4.01f, 2.9f, 4.01f, 4f);
            path.lineTo(4f, 20f);
            path.rCubicTo(0f, 1.1f, 0.89f, 2f, 1.99f, 2f);
            path.lineTo(18f, 22f);
            path.rCubicTo(1.1f, 0f, 2f, -0.9f, 2f, -2f);
            // The right edge rises to (20, 8.83). The cubic then bends back to the start point
            // (19.41, 7.41), so the contour closes without a jump.
            path.lineTo(20f, 8.83f);
            path.cubicTo(20f, 8.3f, 19.79f, 7.79f, 19.41f, 7.41f);
            path.close();
            // The note: flag, stem and head.
            path.moveTo(15f, 13f);
            // The path runs left along the flag's lower edge and down the stem's right side at x =
            // 13 to (13, 16.61), then round the head. It returns up the stem's left side at x = 12
            // and right along the flag's top at y = 11. That is clockwise on screen, opposite to
            // the page.
            path.rLineTo(-2f, 0f);
            path.rLineTo(0f, 3.61f);
            path.rCubicTo(0f, 1.28f, -1f, 2.41f, -2.28f, 2.39f);
            // The head's cubics end at (10.72, 19), (8.59, 16.09), (10.12, 14.58) and (12, 14.87).
            // This gives a round head hanging left of the stem and reaching about x = 8.6.
            path.rCubicTo(-1.44f, -0.02f, -2.56f, -1.39f, -2.13f, -2.91f);
            path.rCubicTo(0.21f, -0.72f, 0.8f, -1.31f, 1.53f, -1.51f);
            path.rCubicTo(0.7f, -0.19f, 1.36f, -0.05f, 1.88f, 0.29f);
            path.lineTo(12f, 12f);
            path.rCubicTo(0f, -0.55f, 0.45f, -1f, 1f, -1f);
            path.rLineTo(2f, 0f);
            path.rCubicTo(0.55f, 0f, 1f, 0.45f, 1f, 1f);
            path.cubicTo(16f, 12.55f, 15.55f, 13f, 15f, 13f);
            path.close();
            // The fold is a triangle with corners near (13, 3.5), (18.5, 9) and (14, 9), rounded
            // at (13, 8). Its diagonal runs parallel to the cut corner and just inside it. It is
            // traced up, across and back left, clockwise, so it also shows as a hole.
            path.moveTo(14f, 9f);
            path.rCubicTo(-0.55f, 0f, -1f, -0.45f, -1f, -1f);
            path.lineTo(13f, 3.5f);
            path.lineTo(18.5f, 9f);
            path.lineTo(14f, 9f);
            path.close();
            return path;
        }
    });
    // 20 — Capture.
    public static final Lazy capturePath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda12());
    // 21 — One-shot; drawn as a stroke.
    public static final Lazy oneShotPath0$delegate = LazyKt.lazy(new RecordingRecompressionKt$$ExternalSyntheticLambda0((byte) 1));
    // 22 — Looping.
    public static final Lazy loopingPath0$delegate = LazyKt.lazy(new RecordingRecompressionKt$$ExternalSyntheticLambda1((byte) 1));
    // 23 — Reset.
    public static final Lazy resetPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda15());
    //  Second piece of the reset mark.
    public static final Lazy resetPath1$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda16());
    // 24 — Folder.
    public static final Lazy folderPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda17());
    // 25 — Undo.
    public static final Lazy undoPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda18());
    // 26 — Background / recording warning.
    public static final Lazy backgroundWarningPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda19());
    // 27 — Theme: system.
    public static final Lazy themeSystemPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda20());
    // 28 — Theme: light.
    public static final Lazy themeLightPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda21());
    // 29 — Theme: dark.
    public static final Lazy themeDarkPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda23());
    // 30 — Arrow drop down affordance.
    public static final Lazy arrowDropDownPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda24((byte) 0));
    // 31 — Add.
    public static final Lazy addPath0$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda25((byte) 0));
    // 32 — GitHub mark.
    public static final Lazy githubPath$delegate = LazyKt.lazy(new ReverbIconPaths$$ExternalSyntheticLambda26());

    // Draws the icon's shape in opaque black; export range and one-shot are stroked, the rest filled.
    public static void drawMask(ReverbIcon icon, Canvas canvas, Paint paint) {
        // -16777216 is 0xFF000000 as a signed int: alpha 255 with red, green and blue all 0. It is
        // set on every call because the caller's Paint may still carry an earlier colour.
        paint.setColor(-16777216);
        // Clearing the shader, colour filter and path effect keeps the mask a plain solid shape. A
        // leftover shader would replace the colour, a colour filter would alter it, and a path
        // effect would change the outline.
        paint.setShader(null);
        paint.setColorFilter(null);
        paint.setPathEffect(null);
        // The miter limit is reset on every call, but width, cap and join are written only for the
        // two stroked icons. After one of those, the Paint keeps width 2.2 with round caps and
        // joins, which the fill style ignores.
        paint.setStrokeMiter(4f);

        // The case labels depend on the declaration order of ReverbIcon's constants, with ordinal
        // 0 the gear and 32 the last case. Inserting or reordering constants would silently draw a
        // different path. The numbered comments on the fields above record this mapping.
        switch (icon.ordinal()) {
            case 0:
                paint.setStyle(Paint.Style.FILL);
                // getValue builds the Path on first use for that icon only, so icons that are
                // never drawn never allocate their geometry.
                canvas.drawPath((Path) settingsPath0$delegate.getValue(), paint);
                break;
            case 1:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) incidentsPath0$delegate.getValue(), paint);
                break;
            case 2:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) sharePath0$delegate.getValue(), paint);
                break;
            case 3:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) copyPath0$delegate.getValue(), paint);
                break;
            case 4:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) deletePath0$delegate.getValue(), paint);
                break;
            case 5:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) editPath0$delegate.getValue(), paint);
                break;
            case 6:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) infoPath0$delegate.getValue(), paint);
                break;
            case 7:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) closePath0$delegate.getValue(), paint);
                break;
            case 8:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) trimPath0$delegate.getValue(), paint);
                break;
            case 9:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) backPath0$delegate.getValue(), paint);
                break;
            case 10:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) checkPath0$delegate.getValue(), paint);
                break;
            case 11:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) checkedPath0$delegate.getValue(), paint);
                break;
            case 12:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) uncheckedPath0$delegate.getValue(), paint);
                break;
            case 13:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) multiSelectPath0$delegate.getValue(), paint);
                break;
            case 14:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) playPath0$delegate.getValue(), paint);
                break;
            case 15:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) pausePath0$delegate.getValue(), paint);
                break;
            case 16:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) savePath0$delegate.getValue(), paint);
                break;
            case 17:
                // Width 2.2 is in the same 24-unit viewport as the path, so on a canvas scaled by
                // s it becomes 2.2·s pixels; a scale of 2 gives 4.4 px. Round caps and joins
                // smooth the line's open ends and corners. All of this must be set before
                // drawPath, which reads the Paint at the moment of the call.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.2f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                canvas.drawPath((Path) exportRangePath0$delegate.getValue(), paint);
                break;
            case 18:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) libraryPath0$delegate.getValue(), paint);
                break;
            case 19:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) audioFilePath0$delegate.getValue(), paint);
                break;
            case 20:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) capturePath0$delegate.getValue(), paint);
                break;
            case 21:
                // Uses the same stroke parameters as the export-range case. Changing one case
                // without the other would make the two stroked icons differ in weight.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.2f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                canvas.drawPath((Path) oneShotPath0$delegate.getValue(), paint);
                break;
            case 22:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) loopingPath0$delegate.getValue(), paint);
                break;
            case 23:
                paint.setStyle(Paint.Style.FILL);
                // The reset mark is two separate Paths drawn one after the other with the same
                // fill Paint. Where they overlap, the opaque colour is simply painted twice, which
                // looks the same.
                canvas.drawPath((Path) resetPath0$delegate.getValue(), paint);
                canvas.drawPath((Path) resetPath1$delegate.getValue(), paint);
                break;
            case 24:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) folderPath0$delegate.getValue(), paint);
                break;
            case 25:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) undoPath0$delegate.getValue(), paint);
                break;
            case 26:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) backgroundWarningPath0$delegate.getValue(), paint);
                break;
            case 27:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) themeSystemPath0$delegate.getValue(), paint);
                break;
            case 28:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) themeLightPath0$delegate.getValue(), paint);
                break;
            case 29:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) themeDarkPath0$delegate.getValue(), paint);
                break;
            case 30:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) arrowDropDownPath0$delegate.getValue(), paint);
                break;
            case 31:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) addPath0$delegate.getValue(), paint);
                break;
            case 32:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath((Path) githubPath$delegate.getValue(), paint);
                break;
            default:
                // Ordinals outside 0 to 32 land here, and this branch draws none of the Paths
                // above.
                paint.setStyle(Paint.Style.FILL);
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
                break;
        }
    }
}
