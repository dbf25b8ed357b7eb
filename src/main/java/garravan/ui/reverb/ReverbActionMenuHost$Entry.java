/*
 * Menu entry state: the session currently showing the entry, and a vertical scroll state that
 * starts at 0.
 */
package garravan.ui.reverb;

import garravan.ui.scroll.NativeVerticalScrollState;

public final class ReverbActionMenuHost$Entry {
    public ReverbActionMenuHost$Session session;
    public final NativeVerticalScrollState scroll = new NativeVerticalScrollState(0);
}
