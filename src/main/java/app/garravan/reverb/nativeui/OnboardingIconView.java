/*
 * Shows one icon drawable in a view that stays out of normal focus but can stand in for a
 * description in accessibility. bind swaps or retints the drawable, while onSizeChanged and
 * onRtlPropertiesChanged keep its bounds and direction in step. bindDescriptionAccessibility
 * installs callbacks that the node-info, event and action overrides read. The closer it returns
 * clears them unless a later bind has replaced them.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

import kotlin.jvm.functions.Function0;
import garravan.ui.text.view.NativeSourceAccessibilityNode;
import garravan.ui.text.view.PlainTextAccessibilityWindowScope;
import garravan.ui.reverb.ReverbIconDrawable;

public final class OnboardingIconView extends View {
   public ReverbIcon currentIcon;
   public ReverbIconDrawable glyph;
   public PlainTextAccessibilityWindowScope descriptionWindow;
   public PlainTextAccessibility descriptionAccessibility;
   /**
    * Identity of the latest description binding. A closer clears state only while its own token is
    * still stored here.
    */
   public Object descriptionToken;
   public Function0 descriptionExposure;
   public Function0 sourceDescriptionNode;

   public OnboardingIconView(Context context, ReverbIcon icon, int tint) {
      super(context);
      this.currentIcon = icon;
      this.glyph = new ReverbIconDrawable(icon, this.getResources().getDisplayMetrics().density, tint);
      this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      this.setFocusable(false);
   }

   public final void bind(ReverbIcon icon, int tint) {
      // The same icon keeps its drawable and only changes tint. A new icon gets a new drawable,
      // and its bounds are set here because onSizeChanged fires only when the size changes.
      if (this.currentIcon == icon) {
         this.glyph.setTint(tint);
      } else {
         this.currentIcon = icon;
         this.glyph = new ReverbIconDrawable(icon, this.getResources().getDisplayMetrics().density, tint);
         this.glyph.setBounds(0, 0, this.getWidth(), this.getHeight());
      }

      this.glyph.setLayoutDirection(this.getLayoutDirection());
      this.invalidate();
   }

   public final AutoCloseable bindDescriptionAccessibility(PlainTextAccessibilityWindowScope output, Function0 focusedTargetStillOwnsDescription, Function0 focusedOwnerDescriptionsWereExposed) {
      Object token = new Object();
      this.descriptionToken = token;
      this.descriptionExposure = focusedOwnerDescriptionsWereExposed;
      this.sourceDescriptionNode = focusedTargetStillOwnsDescription;
      // The helper is reused while the output window is unchanged. Its snapshot and exposure
      // callbacks read this view's fields, so replacing the fields above is enough.
      if (this.descriptionWindow != output || this.descriptionAccessibility == null) {
         this.descriptionWindow = output;
         this.descriptionAccessibility = new PlainTextAccessibility(this, output, this::descriptionSnapshot, this::isDescriptionExposed, true);
      }

      // Releases the binding only if no newer binding replaced it.
      return new AutoCloseable() {
         @Override
         public final void close() {
            if (OnboardingIconView.this.descriptionToken == token) {
               OnboardingIconView.this.descriptionToken = null;
               OnboardingIconView.this.descriptionWindow = null;
               OnboardingIconView.this.descriptionAccessibility = null;
               OnboardingIconView.this.descriptionExposure = null;
               OnboardingIconView.this.sourceDescriptionNode = null;
            }

         }
      };
   }

   @Override
   public final AccessibilityNodeInfo createAccessibilityNodeInfo() {
      Function0 sourceNode = this.sourceDescriptionNode;
      if (sourceNode != null) {
         // When the source reports its node as not present, this view exposes no node at all.
         NativeSourceAccessibilityNode node = (NativeSourceAccessibilityNode)sourceNode.invoke();
         if (node != null && !node.present) {
            return null;
         }
      }

      return super.createAccessibilityNodeInfo();
   }

   @Override
   public final void onSizeChanged(int w, int h, int oldw, int oldh) {
      this.glyph.setBounds(0, 0, w, h);
   }

   @Override
   public final void onRtlPropertiesChanged(int layoutDirection) {
      super.onRtlPropertiesChanged(layoutDirection);
      this.glyph.setLayoutDirection(layoutDirection);
      this.invalidate();
   }

   @Override
   public final void onDraw(Canvas canvas) {
      this.glyph.draw(canvas);
   }

   @Override
   public final void onInitializeAccessibilityEvent(AccessibilityEvent event) {
      super.onInitializeAccessibilityEvent(event);
      CharSequence description = this.getContentDescription();
      // With a description present, the event is reduced to a plain, enabled View that carries no
      // text or description of its own.
      if (description != null && description.length() != 0) {
         event.setClassName("android.view.View");
         event.setEnabled(true);
         event.getText().clear();
         event.setContentDescription(null);
      }

   }

   @Override
   public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
      super.onInitializeAccessibilityNodeInfo(info);
      CharSequence description = this.getContentDescription();
      if (description != null && description.length() != 0) {
         info.setClassName("android.view.View");
         info.setText(null);
         info.setScreenReaderFocusable(false);
         info.setFocusable(false);
         info.setClickable(false);
         info.setEnabled(true);
         // Every existing action is removed, so the node offers only the focus toggle plus
         // whatever the description helper and the source node add.
         List<AccessibilityNodeInfo.AccessibilityAction> actions = info.getActionList();

         for(int index = actions.size() - 1; -1 < index; --index) {
            info.removeAction(actions.get(index));
         }

         info.addAction(this.isAccessibilityFocused() ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
         PlainTextAccessibility accessibility = this.descriptionAccessibility;
         if (accessibility != null) {
            accessibility.populate(info);
         }

         Function0 sourceNode = this.sourceDescriptionNode;
         if (sourceNode != null) {
            NativeSourceAccessibilityNode node = (NativeSourceAccessibilityNode)sourceNode.invoke();
            if (node != null) {
               node.populate(info);
            }
         }
      }

   }

   @Override
   public final boolean performAccessibilityAction(int action, Bundle arguments) {
      PlainTextAccessibility accessibility = this.descriptionAccessibility;
      if (accessibility != null) {
         // A null result means the helper did not claim the action, so the default handling runs.
         Boolean handled = accessibility.performAction(action, arguments);
         if (handled != null) {
            return handled;
         }
      }

      return super.performAccessibilityAction(action, arguments);
   }

   /**
    * A missing description becomes an empty string, and the two other snapshot parts supply null.
    */
   private PlainTextAccessibilitySnapshot descriptionSnapshot() {
      CharSequence description = this.getContentDescription();
      String text;
      if (description != null) {
         text = description.toString();
      } else {
         text = null;
      }

      String snapshotText;
      if (text != null) {
         snapshotText = text;
      } else {
         snapshotText = "";
      }

      return new PlainTextAccessibilitySnapshot(snapshotText, () -> null, () -> null);
   }

   private boolean isDescriptionExposed() {
      Function0 exposure = this.descriptionExposure;
      // False when no exposure callback is bound.
      return exposure != null && (Boolean)exposure.invoke();
   }
}
