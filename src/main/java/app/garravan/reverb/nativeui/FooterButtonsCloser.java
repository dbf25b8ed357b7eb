/*
 * Closes two closeables as one. Both are attempted in order, first then second, and a failure is
 * rethrown only after both have run, so a failing first close never skips the second.
 */
package app.garravan.reverb.nativeui;

import kotlin.ExceptionsKt;

public final class FooterButtonsCloser implements AutoCloseable {
   public final AutoCloseable first;
   public final AutoCloseable second;

   public FooterButtonsCloser(AutoCloseable first, AutoCloseable second) {
      this.first = first;
      this.second = second;
   }

   @Override
   public final void close() {
      AutoCloseable[] closeables = new AutoCloseable[2];
      closeables[0] = this.first;
      closeables[1] = this.second;
      // Close both, rethrowing the first failure with later ones suppressed.
      Throwable failure = null;
      for (int index = 0; index < 2; index++) {
         AutoCloseable closeable = closeables[index];
         try {
            closeable.close();
         } catch (Throwable e) {
            if (failure == null) {
               failure = e;
            } else {
               ExceptionsKt.addSuppressed(failure, e);
            }
         }
      }
      if (failure != null) {
         throw FooterButtonsCloser.<RuntimeException>sneakyThrow(failure);
      }
   }

   /**
    * Rethrows any Throwable, checked or not, without wrapping it. The caller fixes T to
    * RuntimeException, so no throws clause is needed, and the declared return type lets the call
    * site write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
