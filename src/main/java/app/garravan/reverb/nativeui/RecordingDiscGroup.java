/*
 * One ViewGroup class with two modes, chosen by which constructor runs and recorded in classId.
 * Every override switches on classId and casts host to the matching type. Disc mode belongs to a
 * RecordingRowLeading: it clips itself to a rounded outline, fills itself with the leading's
 * discColor, and either draws the leading's icon or centres its content view. Timeline mode makes
 * the waveform fill the group and calls the timeline's positioned callback after each layout pass.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import kotlin.math.MathKt;

import garravan.ui.reverb.ReverbRangeTimelineView;

public final class RecordingDiscGroup extends ViewGroup {
    public final ViewGroup host;
    // 0: disc of a RecordingRowLeading, 1: waveform holder of a ReverbRangeTimelineView
    public final byte classId;

    public RecordingDiscGroup(Context context, RecordingRowLeading leading) {
        super(context);
        classId = 0;
        this.host = leading;

        setImportantForAccessibility(2);
        // ViewGroups skip onDraw by default. This call lets the disc fill and icon be drawn.
        setWillNotDraw(false);
        setClipToOutline(true);

        // The corner radius is 22dp scaled by text density, capped at half the smaller side. With
        // density 2 and a 40x40 view, min(44, 20) gives 20, which makes a full circle. Because
        // setClipToOutline is on, both the fill and the children are clipped to this shape.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        Math.min(22f * leading.environment.getTextDensity().density,
                                Math.min(view.getWidth(), view.getHeight()) / 2f));
            }
        });
    }

    public RecordingDiscGroup(Context context, ReverbRangeTimelineView timeline) {
        super(context);
        classId = 1;
        this.host = timeline;

        setClipChildren(false);
        setClipToPadding(false);
        setImportantForAccessibility(2);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch(classId) {
            case 0: {
                // Disc mode takes the exact spec sizes offered. Content is forced to EXACTLY 22dp
                // on each side, capped by the group's own measured width and height.
                setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
                RecordingRowLeading leading = (RecordingRowLeading)host;
                View content = leading.content;
                if (content != null) {
                    content.measure(View.MeasureSpec.makeMeasureSpec(Math.min(leading.dpToPx(22), getMeasuredWidth()), 1073741824), View.MeasureSpec.makeMeasureSpec(Math.min(leading.dpToPx(22), getMeasuredHeight()), 1073741824));
                }
                break;
            }
            case 1: {
                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                int height = View.MeasureSpec.getSize(heightMeasureSpec);
                ((ReverbRangeTimelineView)host).getWaveform().measure(ReverbRangeTimelineView.Companion.exact(width), ReverbRangeTimelineView.Companion.exact(height));
                setMeasuredDimension(width, height);
                break;
            }
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        switch(classId) {
            case 0: {
                RecordingRowLeading leading = (RecordingRowLeading)host;
                // The icon box is 24dp, capped by the group's size, and centred with rounding. For
                // example, a width of 44 with a glyph of 24 gives a left edge of round(20 / 2) =
                // 10. The icon is 24dp while the content is 22dp.
                int glyphSize = Math.min(leading.dpToPx(24), getWidth());
                int glyphHeight = Math.min(leading.dpToPx(24), getHeight());
                int iconLeft = MathKt.roundToInt((float)(getWidth() - glyphSize) / 2.0f);
                int iconTop = MathKt.roundToInt((float)(getHeight() - glyphHeight) / 2.0f);
                leading.icon.setBounds(iconLeft, iconTop, iconLeft + glyphSize, iconTop + glyphHeight);

                View content = leading.content;
                if (content != null) {
                    // Content is centred using its measured size from onMeasure, so it must be
                    // measured before layout.
                    int left2 = MathKt.roundToInt((float)(getWidth() - content.getMeasuredWidth()) / 2.0f);
                    int top2 = MathKt.roundToInt((float)(getHeight() - content.getMeasuredHeight()) / 2.0f);
                    content.layout(left2, top2, left2 + content.getMeasuredWidth(), top2 + content.getMeasuredHeight());
                }
                break;
            }
            case 1: {
                ReverbRangeTimelineView timeline = (ReverbRangeTimelineView)host;
                timeline.getWaveform().layout(0, 0, getWidth(), getHeight());
                // The callback runs after the waveform is laid out on every pass and receives this
                // group.
                timeline.getOnWaveformPositioned$app().invoke(this);
                break;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        switch(classId) {
            case 0: {
                RecordingRowLeading leading = (RecordingRowLeading)host;
                super.onDraw(canvas);
                // The whole rectangle is filled with discColor, and the outline clip rounds it.
                // The icon is drawn only when there is no content view. Its layout direction is
                // set to match this group first.
                leading.paint.setColor(leading.discColor);
                canvas.drawRect(0.0f, 0.0f, ((float)this.getWidth()), ((float)this.getHeight()), leading.paint);
                if (leading.content == null) {
                    leading.icon.setLayoutDirection(getLayoutDirection());
                    leading.icon.draw(canvas);
                }
                break;
            }
            case 1: {
                super.onDraw(canvas);
                break;
            }
        }
    }
}
