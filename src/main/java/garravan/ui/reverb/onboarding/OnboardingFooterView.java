/*
 * Measures, lays out and draws the onboarding footer: a three-slot page indicator on top and a
 * back and a continue button below it. onMeasure chooses between half-width buttons side by side,
 * compact widths side by side, or full-width buttons stacked, and stores backWidth, continueWidth,
 * buttonHeight and stackedButtons for onLayout, so layout must follow a measure pass. onDraw
 * paints the indicator from state held in indicator. Clicks reach the actions field at click time,
 * and close clears it so later clicks do nothing.
 */
package garravan.ui.reverb.onboarding;

import androidx.core.util.Pools;
import app.garravan.reverb.ReverbService$$ExternalSyntheticApiModelOutline0;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import garravan.ui.common.SlotHolder4;


import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import garravan.ui.animation.view.ViewColorTransition;
import garravan.ui.components.NativeButtonInputPolicy;
import garravan.ui.components.NativeButtonRecipes;
import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeMaterialButtonView;
import garravan.ui.components.NativeOnboardingFooterRecipe;
import garravan.ui.components.NativeUiAppearance;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.unit.DensityWithConverter;

/** Two-button onboarding footer with a page indicator drawn above the buttons. */
public final class OnboardingFooterView extends ViewGroup implements AutoCloseable {
    /**
     * Always 3 in this code; onDraw's loop and its centring math also assume exactly three slots.
     */
    public final byte pageCount;
    public final NativeOnboardingFooterRecipe recipe;
    public final OnboardingIndicatorState indicator;
    public final NativeMaterialButtonView back;
    public final NativeMaterialButtonView next;
    public Configuration boundConfiguration;
    public NativeColorScheme palette;
    public OnboardingFooterPresentation presentation;
    public OnboardingFooterState reverbState;
    public boolean stackedButtons;
    public boolean closed;
    public int backWidth;
    public int continueWidth;
    public int buttonHeight;
    public FooterActions actions;

    public OnboardingFooterView(Context context, ReverbEnvironment environment,
            Function0<? extends View> onAction) {
        super(context);
        // The theme's controls object supplies the appearance recipes, the density converter and
        // the pools; the casts throw ClassCastException if its fields hold other types.
        SlotHolder4 controls = (SlotHolder4) environment.theme.controls;
        // One input policy built from onAction is shared by both buttons.
        NativeButtonInputPolicy policy = new NativeButtonInputPolicy(onAction);
        pageCount = 3;
        NativeUiAppearance appearance = (NativeUiAppearance) controls.mMetadataList;
        recipe = appearance.getOnboardingFooter();
        indicator = new OnboardingIndicatorState(this);
        NativeButtonRecipes buttons = appearance.getButtons();
        DensityWithConverter density = (DensityWithConverter) controls.mRootNode;
        Pools.SimplePool pools = (Pools.SimplePool) controls.mTypeface;
        // The click lambda reads actions when the button fires, not when it is built, so actions
        // may be assigned after construction, and a null actions makes the click a no-op.
        back = new NativeMaterialButtonView(context, buttons.getFooterBack(), density, pools, policy, () -> {
            FooterActions current = actions;
            if (current != null) {
                current.back.invoke();
            }
            return Unit.INSTANCE;
        });
        next = new NativeMaterialButtonView(context, buttons.getFooterContinue(), density, pools, policy, () -> {
            FooterActions current = actions;
            if (current != null) {
                current.continueOrFinish.invoke();
            }
            return Unit.INSTANCE;
        });
        // ViewGroup skips onDraw by default, so clearing willNotDraw is what lets the indicator be
        // painted; turning clipping off lets children draw outside the bounds and padding.
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO: the footer adds no node of its own, while its child
        // buttons are not hidden by this setting.
        setImportantForAccessibility(2);
        addView(back);
        addView(next);
        if (Build.VERSION.SDK_INT >= 29) {
            ReverbService$$ExternalSyntheticApiModelOutline0.m(this);
        }
    }

    @Override
    public void close() {
        // The closed flag makes close idempotent, so a second call does not repeat the
        // accessibility teardown.
        if (closed) {
            return;
        }
        closed = true;
        // Clearing actions first means any click delivered afterwards hits the null check in the
        // button lambdas.
        actions = null;
        // Both buttons are closed, the second even when the first fails.
        try {
            back.close();
        } finally {
            next.close();
        }
    }

    /**
     * Converts dp to pixels with rounding; e.g. 10 dp at density 2.625 is 26.25, giving 26.
     */
    public int dp(float value) {
        return MathKt.roundToInt(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDetachedFromWindow() {
        // Pending input on both buttons is cancelled before detaching, so queued clicks do not
        // reach actions after the view leaves the window.
        back.cancelPendingInputEvents();
        next.cancelPendingInputEvents();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        OnboardingIndicatorState indicator = this.indicator;
        Paint paint = (Paint) indicator.mPostponedList;
        OnboardingFooterView host = (OnboardingFooterView) indicator.mUpdateOpPool;
        ViewColorTransition colors = (ViewColorTransition) indicator.mOpReorderer;
        // Nothing is drawn until the indicator holds its per-page colour transition; the paint and
        // host view come from the indicator's other fields.
        if (colors == null) {
            return;
        }
        float density = host.getResources().getDisplayMetrics().density;
        int activeWidth = MathKt.roundToInt(18F * density);
        int dotWidth = MathKt.roundToInt(6F * density);
        int spacing = MathKt.roundToInt(8F * density);
        int dotHeight = MathKt.roundToInt(6F * density);
        int rowHeight = MathKt.roundToInt(8F * density);
        // The row spans two dots, one wide pill and two gaps, (6+8)*2+18 = 46 dp, and is centred;
        // e.g. width 360 px at density 1 starts at x = (360-46)/2 = 157.
        float x = (host.getWidth() - ((dotWidth + spacing) * 2 + activeWidth)) / 2F;
        // Dots sit 16 dp down plus half the gap between the 8 dp row and the 6 dp dot: 17 px at
        // density 1, 34 px at density 2.
        int top = MathKt.roundToInt((rowHeight - dotHeight) / 2F) + MathKt.roundToInt(16F * density);
        boolean rtl = host.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // A radius of half the dot height makes both ends fully round.
        float radius = dotHeight / 2F;
        // The current page is drawn as a wider pill; order is mirrored in RTL.
        for (int slot = 0; slot < 3; slot++) {
            int page = rtl ? 2 - slot : slot;
            // Only the page equal to mExistingUpdateTypes gets the 18 dp width; a value outside 0
            // to 2 leaves all three as 6 dp dots.
            int width = page == indicator.mExistingUpdateTypes ? activeWidth : dotWidth;
            // Each left edge is rounded, while x keeps the unrounded sum, so rounding errors do
            // not build up along the row.
            float left = MathKt.roundToInt(x);
            paint.setColor(colors.color(page));
            canvas.drawRoundRect(left, top, width + left, top + dotHeight, radius, radius, paint);
            x += (float) (width + spacing);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // outerTop must match the value onMeasure used: 16 + 8 + 14 = 38 dp above the buttons,
        // e.g. 76 px at density 2.
        float density = getResources().getDisplayMetrics().density;
        int horizontal = MathKt.roundToInt(16F * density);
        int padding = horizontal + MathKt.roundToInt(8F * density);
        int indicatorArea = MathKt.roundToInt(14F * density);
        int outerTop = padding + indicatorArea;
        // Reads the widths, height and stacking chosen by the last onMeasure; when stacked, both
        // buttons span the full width with back on top.
        if (stackedButtons) {
            int gap = dp(10F);
            back.layout(0, outerTop, getWidth(), outerTop + buttonHeight);
            next.layout(0, outerTop + buttonHeight + gap, getWidth(), outerTop + buttonHeight * 2 + gap);
        } else if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            back.layout(getWidth() - backWidth, outerTop, getWidth(), outerTop + buttonHeight);
            next.layout(0, outerTop, continueWidth, outerTop + buttonHeight);
        } else {
            back.layout(0, outerTop, backWidth, outerTop + buttonHeight);
            next.layout(getWidth() - continueWidth, outerTop, getWidth(), outerTop + buttonHeight);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 0 is MeasureSpec.UNSPECIFIED; the split below needs a finite width, so an unbounded
        // width throws.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == 0) {
            throw new IllegalStateException("Released footer is fillMaxWidth; host must supply a bounded width");
        }
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int gap = dp(10F);
        float density = getResources().getDisplayMetrics().density;
        int horizontal = MathKt.roundToInt(16F * density);
        int padding = horizontal + MathKt.roundToInt(8F * density);
        int indicatorArea = MathKt.roundToInt(14F * density);
        int outerTop = padding + indicatorArea;
        // The width minus one 10 dp gap is halved; when it is odd, back gets the smaller half,
        // e.g. available 391 gives share 196, odd -1, back 195 and continue 196.
        int available = Math.max(0, width - gap);
        int share = MathKt.roundToInt(available / 2F);
        int odd = RangesKt.coerceIn(available - share * 2, -1, 1);
        backWidth = share + odd;
        continueWidth = available - backWidth;
        NativeMaterialButtonView back = this.back;
        NativeMaterialButtonView next = this.next;
        // Compact mode starts when either button's non-compact preferred width exceeds its half;
        // only the continue button gets compact padding.
        boolean compact = back.preferredWidth(false) > backWidth || next.preferredWidth(false) > continueWidth;
        next.setCompactPadding(compact);
        // Stacking is reset on every pass so an earlier stacked result cannot outlive a wider
        // measure.
        stackedButtons = false;
        if (compact) {
            // Each minimum is the larger of the touch target in pixels and the compact preferred
            // width.
            int backMinimum = Math.max(dp(back.getMinimumTouchTargetDp()), back.preferredWidth(true));
            int continueMinimum = Math.max(dp(next.getMinimumTouchTargetDp()), next.preferredWidth(true));
            boolean contains = backMinimum + continueMinimum <= available;
            if (contains) {
                // continueWidth is clamped so continue gets at least its minimum and back keeps
                // its own; e.g. available 390, back minimum 120, continue minimum 250: 195 rises
                // to 250 and back gets 140.
                continueWidth = RangesKt.coerceIn(continueWidth, continueMinimum, available - backMinimum);
                backWidth = available - continueWidth;
            } else {
                // When the two minimums cannot share one row, both buttons take the full width and
                // are stacked.
                stackedButtons = true;
                backWidth = width;
                continueWidth = width;
            }
        }
        // Button height is the larger touch target, raised to the taller intrinsic height at the
        // widths the buttons will get: the compact widths, otherwise the half share.
        int targetHeight = dp(Math.max(back.getMinimumTouchTargetDp(), next.getMinimumTouchTargetDp()));
        int backIntrinsic = back.intrinsicHeight(compact ? backWidth : share);
        int continueIntrinsic = next.intrinsicHeight(compact ? continueWidth : share);
        buttonHeight = Math.max(targetHeight, Math.max(backIntrinsic, continueIntrinsic));
        // Fall back to side-by-side buttons when the stacked layout would not fit the given height.
        if (stackedButtons && View.MeasureSpec.getMode(heightMeasureSpec) != 0) {
            int verticalGap = dp(10F);
            // Stacking needs outerTop, two button rows, the 10 dp gap and a further 48 dp; above a
            // bounded parent height, the half split returns and the heights are recomputed at
            // those widths.
            int requiredHeight = outerTop + buttonHeight * 2 + verticalGap + dp(48F);
            if (requiredHeight > View.MeasureSpec.getSize(heightMeasureSpec)) {
                stackedButtons = false;
                backWidth = share + RangesKt.coerceIn(available - share * 2, -1, 1);
                continueWidth = available - backWidth;
                buttonHeight = Math.max(targetHeight, Math.max(
                        back.intrinsicHeight(backWidth),
                        next.intrinsicHeight(continueWidth)));
            }
        }
        // Negative sizes are clamped to 0 so each button is
        // measured at exactly the chosen size.
        back.measure(View.MeasureSpec.makeMeasureSpec(backWidth < 0 ? 0 : backWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(buttonHeight < 0 ? 0 : buttonHeight, View.MeasureSpec.EXACTLY));
        next.measure(View.MeasureSpec.makeMeasureSpec(continueWidth < 0 ? 0 : continueWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(buttonHeight < 0 ? 0 : buttonHeight, View.MeasureSpec.EXACTLY));
        // The reported height is outerTop plus one button row, or two rows and a 10 dp gap when
        // stacked, resolved against the parent's height spec.
        int resolved = View.resolveSize(width, widthMeasureSpec);
        int buttonStack = stackedButtons
                ? buttonHeight * 2 + dp(10F)
                : buttonHeight;
        setMeasuredDimension(resolved, View.resolveSize(outerTop + buttonStack, heightMeasureSpec));
    }
}
