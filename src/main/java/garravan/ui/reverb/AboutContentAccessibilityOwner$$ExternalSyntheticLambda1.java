/*
 * A Function0 that calls ReverbIncidentMenuHost._init_$exposed with the stored view and a mark
 * taken from the column. Kind 0 passes the repository header's row, and any other kind passes the
 * brand header's identity mark.
 */
package garravan.ui.reverb;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class AboutContentAccessibilityOwner$$ExternalSyntheticLambda1 implements Function0 {
    public final byte kind;
  public final AboutColumn column;

  public final View view;

  @Override
  public final Object invoke() {
      switch (this.kind) {
          case 0: {
              // The cast assumes column.repository was built as a kind 3 header.
              return ReverbIncidentMenuHost._init_$exposed((this).view, (AboutRepositoryRow) (this).column.getRepository().mark);

          }default: {
          return ReverbIncidentMenuHost._init_$exposed((this).view, (ReverbIdentityMarkView) (this).column.getHeader().mark);

          }
      }
  }

  public AboutContentAccessibilityOwner$$ExternalSyntheticLambda1(final AboutColumn aboutColumn, final View view, byte kind) {
      this.kind = kind;
        column =aboutColumn;
        this.view=view;
  }
}
