/*
 * Tracks resumed owners by identity and reports foreground while at least one remains; retiring
 * clears the set and blocks further additions.
 */
package app.garravan.reverb;

import java.util.IdentityHashMap;

import kotlin.Unit;

public final class UiForegroundOwnerTracker {
  public final IdentityHashMap owners = new IdentityHashMap();
  public volatile boolean foreground;
  public boolean retired;

  public final synchronized boolean update(Object owner, boolean resumed) {
    if (!resumed) {
      owners.remove(owner);
    } else if (!retired) {
      owners.put(owner, Unit.INSTANCE);
    }
    foreground = !owners.isEmpty();
    return foreground;
  }

  public final void retire() {
    synchronized (this) {
      retired = true;
      clear();
    }
  }

  private synchronized void clear() {
    owners.clear();
    foreground = false;
  }
}
