/*
 * Claim state carrying a pending deletion intent and the file it applies to. Equality and hashing
 * use both fields, so two replay states match only when they hold the same intent and the same
 * file.
 */
package app.garravan.reverb;

import java.io.File;

public final class OutputCleanupClaimState$REPLAY implements OutputCleanupClaimState {
   public final PendingDeletionIntent intent;
   public final File file;

   public OutputCleanupClaimState$REPLAY(PendingDeletionIntent intent, File file) {
      this.intent = intent;
      this.file = file;
   }

   @Override
   public final String toString() {
      return "REPLAY(intent=" + this.intent + ", file=" + this.file + ")";
   }

   @Override
   public final int hashCode() {
      // Combines the two field hashes as intent times 31 plus file, consistent with equals.
      return this.intent.hashCode() * 31 + this.file.hashCode();
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof OutputCleanupClaimState$REPLAY)) {
         return false;
      } else {
         OutputCleanupClaimState$REPLAY replay = (OutputCleanupClaimState$REPLAY) other;
         return this.intent.equals(replay.intent) && this.file.equals(replay.file);
      }
   }
}
