/*
 * Hosts a top-bar action tile as a view group around a single leaf that draws the action and its
 * description. Unless the surface is shared, the leaf sits inside its own rounded group surface,
 * and that surface then sets the visual size, the hit bounds and the touch offset. Touches,
 * accessibility and invalidation are all forwarded to the leaf, and glyph visibility follows
 * attachment and aggregated visibility. The painter and glyph setters only store the value and
 * invalidate the leaf.
 */
package garravan.ui.components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import garravan.ui.common.SlotHolder4;

import kotlin.math.MathKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import garravan.ui.geometry.Rect;
import garravan.ui.reverb.ReverbIconDrawable;
import garravan.ui.text.view.NativeTextSemanticsClip;
import garravan.ui.text.view.PlainTextAccessibilityWindowScope;
import garravan.ui.unit.IntRectKt;

/** Top-bar action tile; the leaf draws the action, wrapped in its own surface unless the surface is shared. */
public abstract class NativeTopBarAction extends ViewGroup implements NativeTopBarHitTarget {
    /**
     * Null exactly when sharedSurface is true; the methods below check this to choose between leaf
     * geometry and surface geometry.
     */
    public final @Nullable NativeGroupLayout surface;
    public final NativeTopBarActionLeaf leaf;
    public final NativeToolbarActionStyle actionStyle;
    public final boolean selectionWrapper;
    public final boolean sharedSurface;
    public Function3 iconPainter;
    public ReverbIconDrawable glyph;
    public int glyphTint;
    public NativePathMorph morph;
    public float morphProgress;
    public kotlin.jvm.functions.Function0<Integer> morphTint;
    public float density;

    public NativeTopBarAction(
            final @NotNull Context context,
            final float density,
            final @NotNull Function0 heightSp,
            final @NotNull String activeDescription,
            final boolean selectionWrapper,
            final boolean sharedSurface,
            final boolean interactive,
            final int glyphTint,
            final @NotNull Function1 clickAction,
            final @NotNull Function2 description,
            final @NotNull NativeToolbarActionStyle actionStyle
    ) {
        super(context);
        this.density = density;
        this.selectionWrapper = selectionWrapper;
        this.sharedSurface = sharedSurface;
        this.actionStyle = actionStyle;
        this.glyphTint = glyphTint;
        // The leaf receives the shared flag, style, tint and description callback, plus a
        // reference object built from this instance.
        leaf = new NativeTopBarActionLeaf(
                context, density, heightSp, activeDescription, sharedSurface, actionStyle, interactive, glyphTint, description,
                (Function3<android.graphics.Canvas, android.graphics.Rect, Object, kotlin.Unit>) (canvas, bounds, color) -> {
                    drawGlyph(canvas, bounds, ((Number) color).intValue());
                    return kotlin.Unit.INSTANCE;
                });
        surface = sharedSurface ? null :
                new NativeGroupLayout(
                        context, 15f, 1,
                        // A change of the painted surface is passed on for this action's text ink.
                        (Function1<NativeGroupLayout, kotlin.Unit>) layout -> {
                            clickAction.invoke(this);
                            return kotlin.Unit.INSTANCE;
                        }
                );
        // Children are not clipped, so the offset surface and the leaf can draw beyond this view's
        // bounds.
        setClipChildren(false);
        setClipToPadding(false);
        // The group itself is hidden from accessibility, and the leaf, which
        // getAccessibilityAction returns, carries the semantics.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (surface == null) addView(leaf);
        else {
            // The leaf fills the surface's content with match-parent params.
            surface.getContent$app().addView(
                    leaf,
                    new NativeGroupLayout.LayoutParams(
                            -1, -1
                    )
            );
            addView(surface);
        }
    }

    public final @Nullable View getAccessibilityAction() { return leaf; }

    @Override
    public final @NotNull NativeTopBarHitBounds hitBounds() {
        // Bounds are in the parent's coordinates: this view's offset plus the surface's offset
        // inside it. The radius is 15dp unless the surface is shared, so at density 2 it is 30.
        final float dx = getLeft() + (null == surface ? 0 : surface.getLeft());
        final float dy = getTop() + (null == surface ? 0 : surface.getTop());
        final float width = null == surface ? getWidth() : surface.getWidth();
        final float height = null == surface ? getHeight() : surface.getHeight();
        return new NativeTopBarHitBounds(dx, dy, width, height, sharedSurface ? 0f : 15f * density);
    }

    public final View getVisual() { return leaf; }

    @Override
    public final void onDetachedFromWindow() {
        // The glyph is marked invisible on detach; onVisibilityAggregated shows it again when the
        // view becomes visible.
        if (null != glyph) glyph.setVisible(false, false);
        leaf.invalidate();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityAggregated(final boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Glyph visibility mirrors the aggregated visibility, without asking the drawable to
        // restart.
        if (null != glyph) glyph.setVisible(isVisible, false);
        leaf.invalidate();
    }

    @Override
    public final boolean dispatchTouchEvent(final @NotNull MotionEvent event) {
        // Every touch goes to the leaf and never through this group's own dispatch. A copy is
        // shifted by the surface offset into the leaf's frame and recycled in finally even if
        // dispatch throws, so the caller's event is never altered.
        final MotionEvent leafEvent = MotionEvent.obtain(event);
        leafEvent.offsetLocation(-(null == surface ? 0 : surface.getLeft()), -(null == surface ? 0 : surface.getTop()));
        try {
            return leaf.dispatchTouchEvent(leafEvent);
        } finally {
            leafEvent.recycle();
        }
    }

    public final void setDescription(final @NotNull String value) {
        leaf.descriptionView.setContentDescription(value);
    }

    public final @Nullable AutoCloseable bindAccessibility(
            final @NotNull PlainTextAccessibilityWindowScope source,
            final @NotNull SlotHolder4 runner,
            final @NotNull Function1 focus
    ) {
        // Binding goes through the leaf's merged row and its description view, the same view
        // setDescription writes to.
        return IntRectKt.bindActionDescriptionAccessibility(leaf, leaf.getMergedRowAccessibility(), leaf.descriptionView,
                source, runner, focus);
    }

    public final @Nullable NativeTextSemanticsClip sourceClip(final @NotNull View source) {
        // The surface clips to its own size, this view and the leaf are unclipped, and any other
        // source returns null.
        if (source.equals(surface)) return new NativeTextSemanticsClip.Rectangle(new Rect(0f, 0f, source.getWidth(), source.getHeight()));
        if (source.equals(this) || source.equals(leaf)) return NativeTextSemanticsClip.Unclipped.INSTANCE;
        return (NativeTextSemanticsClip)null;
    }

    @Override
    public final void onMeasure(final int width, final int height) {
        // Math.max picks 48, so the hit size is 48dp with a selection wrapper and 46dp otherwise,
        // and the visual size is 48dp only for a shared surface. At density 2.5 a plain tile is
        // 115px for both sizes, while a selection wrapper raises the hit size to 120px.
        final float hitDp = selectionWrapper ? Math.max(46f, 48f) : 46f;
        final int hit = MathKt.roundToInt(hitDp * density);
        final float visualDp = sharedSurface ? Math.max(46f, 48f) : 46f;
        // The leaf or surface is sized from visual while this view claims hit, so a selection
        // wrapper around an unshared tile gives a touch area larger than the drawn tile.
        final int visual = MathKt.roundToInt(visualDp * density);
        (null == surface ? leaf : surface).measure(
                NativeChoicesKt.actionExact(visual),
                NativeChoicesKt.actionExact(visual)
        );
        // resolveSize keeps hit unless the parent's spec is exact, or is an at-most limit smaller
        // than hit.
        setMeasuredDimension(resolveSize(hit, width), resolveSize(hit, height));
    }

    @Override
    public final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Without a surface, the leaf fills the whole view.
        if (null == surface) leaf.layout(0, 0, getWidth(), getHeight());
        else {
            final int minimumHit = MathKt.roundToInt(48f * density);
            // The surface is centred, rounded to whole pixels, and then shifted by
            // nativeMinimumInteractiveVisualOffset, which is computed from its size and the 48dp
            // minimum. For a 120px view and a 115px surface, the centring term is 2.5 before
            // rounding.
            final int left2 = MathKt.roundToInt((getWidth() - surface.getMeasuredWidth()) / 2f) + NativeChoicesKt.nativeMinimumInteractiveVisualOffset(surface.getMeasuredWidth(), minimumHit);
            final int top2 = MathKt.roundToInt((getHeight() - surface.getMeasuredHeight()) / 2f) + NativeChoicesKt.nativeMinimumInteractiveVisualOffset(surface.getMeasuredHeight(), minimumHit);
            surface.layout(left2, top2, left2 + surface.getMeasuredWidth(), top2 + surface.getMeasuredHeight());
        }
    }
    public final @Nullable Function3 getIconPainter() { return iconPainter; }
    public final @ColorInt int getSampledIconTint() { return leaf.getColorMotion$app().color(0); }
    public final void setIconPainter(final @Nullable Function3 painter) {
        iconPainter = painter;
        // Storing the painter alone would not redraw anything; invalidating the leaf repaints it
        // with the new painter.
        leaf.invalidate();
    }
    /**
     * Paints the action's icon into the leaf's icon bounds in the leaf's current colour: the icon
     * painter when one is set, otherwise the glyph.
     */
    public final void drawGlyph(final android.graphics.Canvas canvas, final android.graphics.Rect bounds, final int color) {
        final Function3 painter = iconPainter;
        if (painter != null) {
            painter.invoke(canvas, bounds, color);
            return;
        }
        final ReverbIconDrawable icon = glyph;
        if (icon == null) return;
        icon.setTint(color);
        icon.setBounds(bounds);
        icon.draw(canvas);
    }
    public final void setGlyph(final @Nullable ReverbIconDrawable value, final @ColorInt int tint) {
        glyph = value;
        glyphTint = tint;
        // Glyph and tint change together and take effect on the leaf's next draw.
        leaf.invalidate();
    }
    /**
     * Text ink is refreshed by redrawing the leaf, which draws the action.
     */
    public final void invalidateTextSurfaceInk() { leaf.invalidate(); }
}
