/*
 * Stacks a dimming scrim and a sliding container that holds a noise-textured background panel and
 * the library content, with progress driving both the fade and the slide. The constructor builds
 * the views and the tree: scrim and container sit directly under this layer, while background and
 * content sit inside the container. onMeasure sizes every child exactly, and onLayout places them
 * using contentTop and statusTop, then applies progress as scrim alpha and container translation.
 * Changes to progress, contentTop or statusTop take effect only when the next layout pass runs.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import garravan.ui.graphics.NoiseDrawable;

public final class NativeMainLibraryLayer extends ViewGroup {
    public int contentTop;
    public float progress;
    public int statusTop;
    public final View scrim;
    public final NativeMainLibraryLayer$translated$1 translated;
    public final View backgroundPanel;

    public final NoiseDrawable noise;

    public final ReverbLibraryScreenContent content;
    public ReverbViewEnvironment environment;

    public final ReverbLibraryScreenContent getContent() {
        return this.content;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        int size2 = View.MeasureSpec.getSize(heightMeasureSpec);
        // 1073741824 is MeasureSpec.EXACTLY; scrim and background fill the width and the height
        // below contentTop, clamped at 0 so a contentTop past the bottom yields zero height, not a
        // negative size.
        this.scrim.measure(View.MeasureSpec.makeMeasureSpec(size, 1073741824), View.MeasureSpec.makeMeasureSpec(Math.max(0, size2 - this.contentTop), 1073741824));
        this.translated.measure(View.MeasureSpec.makeMeasureSpec(size, 1073741824), View.MeasureSpec.makeMeasureSpec(size2, 1073741824));
        this.backgroundPanel.measure(View.MeasureSpec.makeMeasureSpec(size, 1073741824), View.MeasureSpec.makeMeasureSpec(Math.max(0, size2 - this.contentTop), 1073741824));
        // Content is measured from statusTop downward, so it can start above the background; its
        // measured height is reused by onLayout.
        this.content.measure(View.MeasureSpec.makeMeasureSpec(size, 1073741824), View.MeasureSpec.makeMeasureSpec(Math.max(0, size2 - this.statusTop), 1073741824));
        setMeasuredDimension(size, size2);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        FileProvider$$ExternalSyntheticOutline0.m(this.contentTop, 0, this.contentTop, getWidth(), this.scrim);
        // The container spans the whole layer at 0,0, so coordinates given to its children line up
        // with this layer's own.
        this.translated.layout(0, 0, getWidth(), getHeight());
        FileProvider$$ExternalSyntheticOutline0.m(this.contentTop, 0, this.contentTop, getWidth(), this.backgroundPanel);
        this.content.layout(0, this.statusTop, getWidth(), this.statusTop + this.content.getMeasuredHeight());
        // The scrim is outside the container, so it fades in place rather than sliding; for
        // example progress 0.25 on an 800px view gives alpha 0.25 and a 600px downward offset.
        this.scrim.setAlpha(this.progress);
        // Slides the library panel up from the bottom as progress goes from 0 to 1.
        this.translated.setTranslationY((1.0f - this.progress) * getHeight());
    }

    public NativeMainLibraryLayer(Context context, ReverbViewEnvironment environment, ReverbLibraryScreenContent content) {
        super(context);
        // Calling getClass on a null environment throws NullPointerException, so construction
        // fails at once.
        environment.getClass();
        this.environment = environment;
        this.content = content;
        this.scrim = new View(context);
        this.translated = new NativeMainLibraryLayer$translated$1(context);
        this.translated.setClipChildren(false);
        this.translated.setClipToPadding(false);
        this.backgroundPanel = new View(context);
        getResources().getClass();
        this.noise = new NoiseDrawable(this.environment.getPalette().surface, 0);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO; this layer and its decorative children are kept out
        // of accessibility, while content keeps its own setting.
        setImportantForAccessibility(2);
        setClipChildren(false);
        setClipToPadding(false);
        this.scrim.setImportantForAccessibility(2);
        this.translated.setImportantForAccessibility(2);
        this.backgroundPanel.setImportantForAccessibility(2);
        this.backgroundPanel.setBackground(this.noise);
        // The palette scrim colour is passed with 0.32 to reverbColorWithAlpha, and the view's
        // alpha is set from progress in onLayout on top of it.
        this.scrim.setBackgroundColor(ReverbPaletteKt.reverbColorWithAlpha(0.32f, this.environment.getPalette().scrim));
        addView(this.scrim);
        addView(this.translated);
        // The background is added before the content, so it draws beneath it.
        this.translated.addView(this.backgroundPanel);
        this.translated.addView(this.content);
    }
}
