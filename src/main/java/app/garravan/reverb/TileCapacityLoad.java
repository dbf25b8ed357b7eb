/*
 * Publishes tile capacities through two observable state holders, keyed by a revision so only the
 * current request's result is ever exposed.
 */
package app.garravan.reverb;

import garravan.ui.runtime.StateKt;
import garravan.ui.runtime.ValueState;

public final class TileCapacityLoad {
  public final ValueState readyRevision$delegate = StateKt.mutableStateOf(null);
  public final ValueState visible$delegate = StateKt.mutableStateOf(null);
  public Request request;

  public final TileCapacities ready(Long revision) {
    TileCapacities capacities = (TileCapacities) visible$delegate.value;
    Long readyRevision = (Long) readyRevision$delegate.value;
    long wantedRevision = revision;
    // Capacities count as ready only when the stored revision equals the caller's; otherwise null
    // is returned even if a value is held.
    if (readyRevision == null || readyRevision.longValue() != wantedRevision) return null;
    return capacities;
  }

  public final boolean finish(Request request, Long fetchRevision,
      TileCapacities queried) {
    long revision = request.revision;
    // Only the request currently held, with a matching fetch revision, may publish; a superseded
    // request returns false.
    if (this.request != request || fetchRevision == null || revision != fetchRevision.longValue()) return false;
    visible$delegate.setValue(queried);
    readyRevision$delegate.setValue(Long.valueOf(revision));
    return true;
  }

  public static final class Request {
    public final long revision;

    public Request(long revision) {
      this.revision = revision;
    }
  }
}
