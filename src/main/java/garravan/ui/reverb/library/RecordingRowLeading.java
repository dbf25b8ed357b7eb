/*
 * Draws the leading cell of a recording row as a disc holding an icon, centred in a fixed-size
 * cell. It reads density, palette and disc style from the environment's theme. The icon shows
 * AudioFile when idle and Play while playing, and setPlaying rebuilds it and rebinds the disc. The
 * inherited role view from mergedRowAccessibility is sized and placed over the whole cell, and
 * semanticChildren exposes the disc's content.
 */
package garravan.ui.reverb.library;

import android.content.Context;
import android.view.View;

import java.util.List;

import kotlin.math.MathKt;
import kotlin.collections.CollectionsKt;

import garravan.ui.components.NativeLeadingDisc;
import garravan.ui.components.NativeLeadingDiscStyle;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbIcon;
import garravan.ui.reverb.ReverbIconDrawable;

/** Leading column of a recording row: a centred disc showing an audio-file or play icon. */
public final class RecordingRowLeading extends RecordingRowInputTarget {
    public final NativeLeadingDisc disc;
    public boolean isPlaying;
    public int iconColor;
    public ReverbIconDrawable icon;
    /**
     * Theme values are read from this on every measure and icon rebuild, so density changes take
     * effect on the next pass.
     */
    public ReverbEnvironment environment;

    public RecordingRowLeading(Context context, ReverbEnvironment environment) {
        super(context);
        environment.getClass();
        this.environment = environment;
        // The first icon is AudioFile in the palette's onSurface colour, matching isPlaying
        // starting as false.
        ReverbIconDrawable icon = new ReverbIconDrawable(
                ReverbIcon.AudioFile,
                environment.theme.density.density,
                environment.theme.palette.onSurface);
        this.icon = icon;
        // Captured once here; setPlaying reuses it, so later palette changes do not recolour
        // rebuilt icons.
        this.iconColor = environment.theme.palette.onSurface;
        NativeLeadingDisc disc = new NativeLeadingDisc(
                context,
                environment.theme.density.density,
                getStyle(),
                icon,
                environment.theme.palette.surfaceContainerHigh);
        disc.setSurfacePreset$native_ui(environment.theme.palette.surfacePreset);
        this.disc = disc;
        addView(disc);
    }

    public final NativeLeadingDiscStyle getStyle() {
        return this.environment.theme.appearance.getListDecorations().leadingDisc;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        NativeLeadingDisc disc = this.disc;
        int measuredWidth = disc.getMeasuredWidth();
        int measuredHeight = disc.getMeasuredHeight();
        // Centres the disc: at density 2 the cell is 144px wide, the disc 88px, so left is 28.
        int left = MathKt.roundToInt((getWidth() - measuredWidth) / 2.0f);
        int top = MathKt.roundToInt((getHeight() - measuredHeight) / 2.0f);
        disc.layout(left, top, measuredWidth + left, measuredHeight + top);
        // The role view covers the full cell so the whole area belongs to the merged row node.
        getMergedRowAccessibility().getRoleView$app().layout(0, 0, getWidth(), getHeight());
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        getStyle();
        // The cell prefers 72dp by 68dp, limited by the parent's specs through resolveSize.
        int width = MathKt.roundToInt(this.environment.theme.density.density * 72.0f);
        int resolveSize = View.resolveSize(width, widthMeasureSpec);
        getStyle();
        int height = MathKt.roundToInt(this.environment.theme.density.density * 68.0f);
        setMeasuredDimension(resolveSize, View.resolveSize(height, heightMeasureSpec));
        getStyle();
        // The disc is 44dp but never larger than the measured cell: at density 2 it wants 88px,
        // yet a 60px-high cell gives it 60px.
        int discSize = MathKt.roundToInt(this.environment.theme.density.density * 44.0f);
        int discWidthSpec = View.MeasureSpec.makeMeasureSpec(Math.min(discSize, getMeasuredWidth()), View.MeasureSpec.EXACTLY);
        int discHeightSpec = View.MeasureSpec.makeMeasureSpec(Math.min(discSize, getMeasuredHeight()), View.MeasureSpec.EXACTLY);
        disc.measure(discWidthSpec, discHeightSpec);
        // The role view is measured at exactly the cell's measured size.
        getMergedRowAccessibility().getRoleView$app().measure(View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), View.MeasureSpec.EXACTLY));
    }

    @Override
    public final List semanticChildren() {
        // Yields the disc's content, or an empty list when it has none.
        return CollectionsKt.listOfNotNull(this.disc.getContent());
    }

    public final void setPlaying(boolean playing) {
        // An unchanged state returns early, so no drawable is rebuilt and the disc is not rebound.
        if (this.isPlaying == playing) return;
        this.isPlaying = playing;
        // The new icon keeps the stored iconColor and only swaps the glyph between Play and
        // AudioFile.
        this.icon = new ReverbIconDrawable(
                playing ? ReverbIcon.Play : ReverbIcon.AudioFile,
                this.environment.theme.density.density,
                this.iconColor);
        this.disc.bindStyle(
                this.environment.theme.density.density,
                getStyle(),
                this.icon);
    }
}
