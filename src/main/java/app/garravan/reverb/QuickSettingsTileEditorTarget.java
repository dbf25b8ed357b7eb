/*
 * Holds editor state for a tile: a buffer slot, a busy flag, a seconds value and an edit revision,
 * plus plain counters that wheelOwner$app uses to hand out wheel revisions. The buffer and busy
 * flag sit in holders made by StateKt.mutableStateOf and are read back through their value
 * field. Seconds and the edit revision sit in an IntCell and a LongCell. Changing
 * editRevision$delegate.longValue makes the next wheelOwner$app call return a new wheel revision.
 */
package app.garravan.reverb;


import garravan.ui.runtime.IntCell;
import garravan.ui.runtime.LongCell;
import garravan.ui.runtime.StateKt;
import garravan.ui.runtime.ValueState;

public final class QuickSettingsTileEditorTarget {
   /**
    * Starts at ReverbService.BufferSlot.LOOPING; getBuffer$app casts the held value back, so
    * anything stored here must be a ReverbService.BufferSlot.
    */
   public final ValueState buffer$delegate = StateKt.mutableStateOf(ReverbService.BufferSlot.LOOPING);
   public long lastWheelEditRevision;
   public long lastWheelParentRevision;
   public final IntCell seconds$delegate;
   public final ValueState busy$delegate;
   public final LongCell editRevision$delegate;
   public long wheelRevision;
   public boolean wheelOwnerInitialized;

   /**
    * Defaults are seconds 120, busy false and editRevision 0. wheelRevision starts at 0 and
    * wheelOwnerInitialized is false, so the first wheelOwner$app call always advances the
    * revision.
    */
   public QuickSettingsTileEditorTarget() {
      IntCell seconds = new IntCell();
      seconds.intValue = 120;
      this.seconds$delegate = seconds;
      this.busy$delegate = StateKt.mutableStateOf(Boolean.FALSE);
      LongCell editRevision = new LongCell();
      editRevision.longValue = 0L;
      this.editRevision$delegate = editRevision;
   }

   public final ReverbService.BufferSlot getBuffer$app() {
      return (ReverbService.BufferSlot)this.buffer$delegate.value;
   }

   public final boolean getBusy$app() {
      return ((Boolean)this.busy$delegate.value).booleanValue();
   }

   public final void setBusy$app(boolean busy) {
      this.busy$delegate.setValue(busy);
   }

   // Starts a new wheel revision whenever the parent or edit revision has changed since the last call.
   public final long wheelOwner$app(long parentRevision) {
      long editRevision = this.editRevision$delegate.longValue;
      // Example: the first call with parentRevision 5 and editRevision 0 moves wheelRevision from
      // 0 to 1 and returns 1. Repeating it with 5 returns 1 again. After editRevision becomes 1,
      // or with parentRevision 6, it returns 2. The result never decreases and rises by at most
      // one per call.
      if (!this.wheelOwnerInitialized || this.lastWheelParentRevision != parentRevision
            || this.lastWheelEditRevision != editRevision) {
         this.wheelOwnerInitialized = true;
         this.lastWheelParentRevision = parentRevision;
         this.lastWheelEditRevision = editRevision;
         ++this.wheelRevision;
      }

      return this.wheelRevision;
   }
}
