/*
 * Wraps one closeable settings row and remembers which of three kinds it holds, so close can cast
 * it to the right type. The first constructor builds a theme-mode selector, the second a segmented
 * selector over a list of options, and the third takes an existing registration. For the
 * registration kind, close also handles an ExecutorService by shutting it down and waiting until
 * it terminates.
 */
package garravan.ui.reverb.settings;

import garravan.ui.scroll.NativeWindowScrollAccessibilityEvents;
import androidx.core.util.Pools;
import android.content.Context;
import android.view.View;

import garravan.ui.common.SlotHolder4;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.common.SegmentedSelector;
import garravan.ui.components.NativeDetailCardMarker;
import garravan.ui.components.NativeSegmentedControl;
import garravan.ui.components.NativeSegmentedStyle;
import garravan.ui.components.NativeSegmentedSurface;
import garravan.ui.components.NativeSettingsSelectorStyle;
import garravan.ui.components.NativeThemeMode;
import garravan.ui.components.NativeThemeSelector;
import garravan.ui.components.NativeUiAppearance;
import garravan.ui.controls.ControlPalette;
import garravan.ui.reverb.ReverbTextSurface;
import garravan.ui.reverb.ReverbTheme;
import garravan.ui.unit.DensityWithConverter;

public final class ReverbThemeSelector implements AutoCloseable {
   // Tells which kind of row is wrapped: 0 theme selector, 1 segmented selector, 2 registration.
   public final byte rowKind;
   /**
    * Typed only as AutoCloseable; close casts it according to rowKind, so the two fields must
    * always be set together.
    */
   public final AutoCloseable row;

   public ReverbThemeSelector(Context context, ReverbTheme theme, final NativeThemeMode mode, Function1<? super NativeThemeMode, Unit> onModeSelected, Function1<? super Context, Unit> setupHelp) {
      this.rowKind = 0;
      // Casts the theme's fields to the concrete style, palette, density and font resolver types;
      // a theme holding other types fails here with ClassCastException.
      NativeSettingsSelectorStyle selectors = theme.appearance.getSettingsSelectors();
      ControlPalette palette = theme.palette.settingsControls;
      DensityWithConverter density = theme.density;
      Pools.SimplePool fontResolver = (Pools.SimplePool) theme.fontResolver;
      // Both callbacks forward to ReverbTextSurface: one invalidates a view, and the other samples
      // a view and returns the Long result.
      Function1<View, Unit> invalidateSurface = new Function1<View, Unit>() {
         public final Unit invoke(View view) {
            ReverbTextSurface.INSTANCE.invalidate(view);
            return Unit.INSTANCE;
         }
      };
      Function1<View, Long> sampleSurface = new Function1<View, Long>() {
         public final Long invoke(View view) {
            return ReverbTextSurface.INSTANCE.sample(view);
         }
      };
      // The marker card receives both callbacks and the font resolver, while the selector itself
      // gets the raw density float and the segmented style.
      this.row = new NativeThemeSelector(
         context,
         palette,
         mode,
         palette.getContent(),
         new NativeDetailCardMarker(context, selectors, palette, density, fontResolver, invalidateSurface, sampleSurface),
         density.density,
         () -> Unit.INSTANCE,
         selectors.segmented,
         onModeSelected
      );
   }

   /**
    * The style here comes from the appearance argument instead of the theme, while palette,
    * density and controls still come from theme.
    */
   public ReverbThemeSelector(
      Context context, ReverbTheme theme, List options, Object selected, NativeUiAppearance appearance, Function0<Boolean> inputAllowed, Function1<Object, Unit> onValueSelected
   ) {
      this.rowKind = 1;
      NativeSettingsSelectorStyle selectors = appearance.getSettingsSelectors();
      ControlPalette palette = theme.palette.settingsControls;
      float density = theme.density.density;
      Function1<View, Unit> invalidateSurface = new Function1<View, Unit>() {
         public final Unit invoke(View view) {
            ReverbTextSurface.INSTANCE.invalidate(view);
            return Unit.INSTANCE;
         }
      };
      NativeSegmentedStyle segmented = selectors.segmented;
      // options and selected are passed on as given; theme.controls is cast to SlotHolder4 for
      // the selector.
      this.row = new SegmentedSelector(
         new NativeSegmentedControl(context, palette, segmented, density, inputAllowed, new NativeSegmentedSurface(context, invalidateSurface)),
         options,
         selected,
         theme.controls,
         // The selector answers a request with its handler's result; a choice handed on is accepted.
         value -> { onValueSelected.invoke(value); return true; }
      );
   }

   /**
    * Takes an already created registration instead of building a view.
    */
   public ReverbThemeSelector(NativeWindowScrollAccessibilityEvents.Registration row) {
      this.rowKind = 2;
      this.row = row;
   }

   @Override
   public final void close() throws Exception {
      // Any rowKind other than 0 or 1 is handled as a registration; only the third constructor
      // sets such a value.
      switch (this.rowKind) {
         case 0:
            ((NativeThemeSelector)this.row).close();
            break;
         case 1:
            ((SegmentedSelector)this.row).close();
            break;
         default:
            NativeWindowScrollAccessibilityEvents.Registration registration = (NativeWindowScrollAccessibilityEvents.Registration)this.row;
            // A registration that is AutoCloseable is simply closed; otherwise an ExecutorService
            // is shut down, and any other value throws NoWhenBranchMatchedException.
            if (registration instanceof AutoCloseable) {
               ((AutoCloseable)registration).close();
            } else if ((Object) registration instanceof ExecutorService) {
               ExecutorService service = (ExecutorService)(Object) registration;
               // The common ForkJoinPool is never shut down, and a service that has already
               // terminated is left alone.
               if (service != ForkJoinPool.commonPool()) {
                  boolean terminated = service.isTerminated();
                  if (!terminated) {
                     // shutdown stops new tasks but lets queued ones finish, which is why the loop
                     // below waits.
                     service.shutdown();
                     boolean interrupted = false;

                     // Waits for termination; a first interrupt forces shutdownNow and is restored at the end.
                     while (true) {
                        boolean result = terminated;

                        retry: {
                           awaited: {
                              try {
                                 result = terminated;
                                 // Waits in one-day slices; a false result only sends the loop
                                 // round to wait again.
                                 terminated = service.awaitTermination(1L, TimeUnit.DAYS);
                                 result = terminated;
                                 break awaited;
                              } catch (InterruptedException e) {
                                 result = terminated;
                                 // A second or later interrupt is ignored and the wait repeats,
                                 // because shutdownNow has already been issued.
                                 if (interrupted) {
                                    break retry;
                                 }
                              }

                              result = terminated;
                              // On the first interrupt, shutdownNow is called to cancel running
                              // tasks, and the interrupt is remembered for later.
                              service.shutdownNow();
                              terminated = result;
                              interrupted = true;
                              continue;
                           }

                           // Once the service has terminated, the interrupt status that the caught
                           // exception cleared is restored before leaving; if there was no
                           // interrupt the method just returns.
                           if (result) {
                              if (interrupted) {
                                 Thread.currentThread().interrupt();
                                 break;
                              }

                              return;
                           }

                           terminated = result;
                        }
                     }
                  }
               }
            } else {
               throw new NoWhenBranchMatchedException();
            }
      }
   }
}
