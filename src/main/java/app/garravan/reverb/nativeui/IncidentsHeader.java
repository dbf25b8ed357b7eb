/*
 * Draws the top bar of the incidents screen: a back control and the screen title on a
 * noise-textured background, placed below the top inset. onMeasure fixes the back control at a
 * 46dp square and gives the title the width left over. onLayout then places both in a 66dp bar
 * from the start edge, mirrored for right-to-left layout. The insets field starts empty and is
 * read only during measure and layout, so a change to it takes effect on the next layout pass.
 * Accessibility filtering hides the back control when the source node lookup reports it as not
 * present.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;

import app.garravan.reverb.R;
import app.garravan.reverb.SettingsBackgroundWarningView$Row$$ExternalSyntheticOutline0;

import java.util.ArrayList;

import kotlin.UnsignedKt;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;

import garravan.ui.graphics.NoiseDrawable;
import garravan.ui.text.view.NativeSourceAccessibilityNode;

public final class IncidentsHeader extends ViewGroup {

    public final ReverbIncidentBackView back;
    public final ParagraphView title;
    public final NoiseDrawable noise;
    public IncidentsContentAppearance appearance;
    public Insets insets;
    public Function1 sourceAccessibilityNode;

    public IncidentsHeader(Context context, IncidentsContentAppearance appearance, NativeIncidentsScreenView$mount$shown$1 onBack, View pointerInputRoot) {
        super(context);
        this.appearance = appearance;
        // The back press callback and the pointer input root are forwarded to the back view.
        back = new ReverbIncidentBackView(context, this.appearance.card.palette, onBack);
        back.setPointerInputRoot(pointerInputRoot);
        title = new ParagraphView(
                context,
                this.appearance.titleLarge,
                this.appearance.card.density,
                this.appearance.card.fontResolver,
                this.appearance.card.palette.onSurface
        );
        String string = context.getString(R.string.incidents_title);
        title.setText(string);
        getResources();
        Integer surface = this.appearance.card.palette.surface;
        // As the view background, the drawable also covers the inset area above and below the bar.
        noise = new NoiseDrawable(surface, 23063);
        // Until insets are assigned, the bar sits flush at the top edge with no side offsets.
        insets = Insets.NONE;
        setBackground(noise);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(back);
        addView(title);
    }

    public final int dp(float f) {
        return MathKt.roundToInt(appearance.card.density.density * f);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int topInset = insets.top;
        int barHeight = dp(66.0f);
        // start is the outer edge of the back control, e.g. at density 2 with no insets it is 28
        // in left-to-right and 1080 − 28 − 92 = 960 in right-to-left on a 1080px width.
        int start = rtl
                ? getWidth() - insets.right - dp(14.0f) - back.getMeasuredWidth()
                : insets.left + dp(14.0f);
        int backTop = SettingsBackgroundWarningView$Row$$ExternalSyntheticOutline0.m(barHeight - back.getMeasuredHeight(), 2.0F, topInset);
        // Both coordinates get an extra offset computed from the measured back size and a 48dp
        // figure.
        int backLeft = UnsignedKt.nativeMinimumInteractiveVisualOffset(back.getMeasuredWidth(), dp(48.0f)) + start;
        int backTopOffset = UnsignedKt.nativeMinimumInteractiveVisualOffset(back.getMeasuredHeight(), dp(48.0f)) + backTop;
        back.layout(backLeft, backTopOffset, back.getMeasuredWidth() + backLeft, back.getMeasuredHeight() + backTopOffset);
        int titleLeft;
        // The title sits 8dp past the back control on the far side from the start edge, e.g. at
        // density 2 it starts at 28 + 92 + 16 = 136 in left-to-right, or at 960 − 16 − title width
        // in right-to-left.
        if (rtl) {
            titleLeft = start - dp(8.0f) - title.getMeasuredWidth();
        } else {
            titleLeft = start + back.getMeasuredWidth() + dp(8.0f);
        }
        // Computed from the bar height, title height and top inset the same way as the back
        // control's top.
        int titleTop = SettingsBackgroundWarningView$Row$$ExternalSyntheticOutline0.m(barHeight - title.getMeasuredHeight(), 2.0F, topInset);
        title.layout(titleLeft, titleTop, title.getMeasuredWidth() + titleLeft, title.getMeasuredHeight() + titleTop);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int barHeight = dp(66.0f);
        int backSize = dp(46.0f);
        // The back control is always an exact 46dp square, whatever specs this view gets.
        back.measure(
                MeasureSpec.makeMeasureSpec(backSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(backSize, MeasureSpec.EXACTLY)
        );
        // The title width excludes both side insets, 14dp margins on each side, the back control
        // and an 8dp gap, e.g. 1080 − 56 − 92 − 16 = 916 at density 2 with no insets.
        title.measure(
                MeasureSpec.makeMeasureSpec(Math.max(0, size - insets.left - insets.right - dp(28.0f) - backSize - dp(8.0f)), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.AT_MOST)
        );
        int topInset = insets.top;
        // Height is the bar plus the top and bottom insets resolved against the spec, e.g. 132 +
        // 96 = 228 at density 2 with a 96px top inset and no limit.
        setMeasuredDimension(size, View.resolveSize(barHeight + topInset + insets.bottom, heightMeasureSpec));
    }

    @Override
    public final void addChildrenForAccessibility(ArrayList arrayList) {
        if (arrayList == null) {
            throw new NullPointerException("Parameter specified as non-null is null: method app.garravan.reverb.nativeui.IncidentsHeader.addChildrenForAccessibility, parameter outChildren");
        }
        ArrayList<View> children = new ArrayList<>();
        super.addChildrenForAccessibility(children);
        for (View view : children) {
            // Same filter as the empty content: the back control is dropped only when its node is
            // returned and not present.
            if (view == back && sourceAccessibilityNode != null) {
                NativeSourceAccessibilityNode node = (NativeSourceAccessibilityNode) sourceAccessibilityNode.invoke(view);
                if (node != null && !node.present) {
                    continue;
                }
            }
            arrayList.add(view);
        }
    }
}
