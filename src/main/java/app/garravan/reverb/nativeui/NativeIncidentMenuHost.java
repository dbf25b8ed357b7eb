/*
 * Keeps the latest menu request for each incident card and refreshes that card's action menu if it
 * is already open. update stores the request, builds the actions and then rebinds the open session
 * through ReverbActionMenuHost. It stops early if the host is closed or no session exists, and it
 * closes the session instead if the card's anchor view has changed. actions always offers Copy and
 * adds Delete only when the request allows it. close clears the stored requests and closes the
 * host.
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.R;

import java.util.IdentityHashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.runtime.MonotonicFrameClock;

public final class NativeIncidentMenuHost implements AutoCloseable {
    public final ReverbActionMenuHost host;
    /**
     * Keyed by object identity, so two equal but distinct identity objects occupy separate
     * entries.
     */
    public final IdentityHashMap<IncidentCardMenuIdentity, IncidentCardMenuRequest> requests =
        new IdentityHashMap<>();
    public ReverbViewEnvironment environment;

    public NativeIncidentMenuHost(
        ReverbViewEnvironment environment,
        MonotonicFrameClock clock,
        CoroutineScope coroutines
    ) {
        this.environment = environment;
        this.host = new ReverbActionMenuHost(environment, clock, coroutines);
    }

    public final void update(IncidentCardMenuRequest request) {
        final var identity = request.getIdentity();
        // The request is recorded before any early return, so it is kept even when no menu is
        // open.
        requests.put(identity, request);
        final var anchor = request.getAnchor();
        final List<ReverbMenuAction> actions = actions(request);
        final int surfaceContainerHigh = environment.getPalette().surfaceContainerHigh;
        // Only a menu that is already open for this card is refreshed.
        if (host.closed) {
            return;
        }
        final ReverbActionMenuHost.Entry entry = host.entries.get(identity);
        if (entry == null) {
            return;
        }
        final ReverbActionMenuHost.Session session = entry.session;
        if (session == null) {
            return;
        }
        // Every refresh resets the dismiss callback to a no-op, whether the session is then closed
        // or rebound.
        session.onDismissRequest = () -> Unit.INSTANCE;
        // A reference comparison: any different anchor object, even an equal one, closes the menu.
        if (session.anchor != anchor) {
            // The anchor changed, so the open menu is closed.
            entry.session = null;
            session.close();
            return;
        }
        host.bind(identity, entry, session, actions, surfaceContainerHigh);
    }

    @Override public final void close() {
        requests.clear();
        host.close();
    }

    public final List<ReverbMenuAction> actions(IncidentCardMenuRequest request) {
        // Copy is always first, so Delete, when present, is always second.
        final List<ReverbMenuAction> actions = CollectionsKt.createListBuilder();
        final String label = request.getAnchor().getContext().getString(R.string.incident_copy);
        final var palette = environment.getPalette();
        actions.add(new ReverbMenuAction(label, ReverbIcon.Copy, palette.onSurface, palette.onSurfaceVariant, true, request.getCopy()));
        if (request.getCanDelete()) {
            final String deleteLabel = request.getAnchor().getContext().getString(R.string.delete_recording);
            // Delete uses the error colour for both of its colours.
            actions.add(new ReverbMenuAction(deleteLabel, ReverbIcon.Delete, palette.error, palette.error, true, request.getDelete()));
        }
        return CollectionsKt.build(actions);
    }
}
