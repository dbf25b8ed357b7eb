/*
 * Click handler for one action-menu entry that runs the menu action only if nothing has gone stale
 * since the handler was created. It captures the action, the dropdown group, a key, the entry, the
 * session and a generation number, and checks each of them against live state when it is invoked.
 */
package garravan.ui.reverb;

import java.util.IdentityHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import garravan.ui.common.DropdownGroup;

public final class ReverbActionMenuHost$$ExternalSyntheticLambda4 implements Function0 {
    public final ReverbMenuAction f$0;
    public final DropdownGroup f$1;
    public final Object f$2;
    public final ReverbActionMenuHost.Entry f$3;
    public final ReverbActionMenuHost.Session f$4;
    public final long f$5;

    public ReverbActionMenuHost$$ExternalSyntheticLambda4(ReverbMenuAction reverbMenuAction, DropdownGroup dropdownGroup, Object obj, ReverbActionMenuHost.Entry reverbActionMenuHost$Entry, ReverbActionMenuHost.Session reverbActionMenuHost$Session, long j) {
        this.f$0 = reverbMenuAction;
        this.f$1 = dropdownGroup;
        this.f$2 = obj;
        this.f$3 = reverbActionMenuHost$Entry;
        this.f$4 = reverbActionMenuHost$Session;
        this.f$5 = j;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        ReverbMenuAction action = this.f$0;
        // Because the checks are chained with &&, acceptAction is consulted only when all of these
        // hold: the action is enabled, the group is open, the identity map still maps the key to
        // this exact entry, the entry still belongs to this session, and the generation matches.
        // For example, a handler captured at generation 3 does nothing once actionGeneration
        // becomes 4.
        if (action.getEnabled() && !this.f$1.closed) {
            Object current = ((IdentityHashMap) this.f$1.current).get(this.f$2);
            ReverbActionMenuHost.Entry entry = this.f$3;
            if (current == entry && entry.session == this.f$4) {
                ReverbActionMenuHost.Session session = this.f$4;
                if (session.actionGeneration == this.f$5 && session.window.acceptAction()) {
                    action.getOnClick().invoke();
                }
            }
        }
        return Unit.INSTANCE;
    }
}
