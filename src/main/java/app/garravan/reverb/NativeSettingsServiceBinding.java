/*
 * Keeps a bind to ReverbService open while the lifecycle is at least STARTED and the owned flag is
 * set, and exposes the bound service in the service field. The observer added in the constructor
 * calls bindIfNeeded on start and unbindCurrentConnection on stop, and close removes it and
 * unbinds once. Every bind, failed bind and unbind bumps generation. Connection callbacks act only
 * while both their connection and their captured generation are still current, so a late callback
 * from an abandoned bind cannot overwrite service. BindCandidate applies the same check against an
 * AttachedFrameLoop's clock and generation.
 */
package app.garravan.reverb;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import kotlin.Result;

import garravan.ui.animation.view.AttachedFrameLoop;

public final class NativeSettingsServiceBinding implements AutoCloseable {

    public final Context context;

    public final LifecycleRegistry lifecycle;

    public final LifecycleEventObserver observer;

    /**
     * Set before bindService is called and cleared by a failed bind or an unbind; while it is
     * non-null, bindIfNeeded does nothing.
     */
    public ServiceConnection boundConnection;

    public ReverbService service;

    /**
     * A connection captures the value from its bind: bind 5, then unbind makes 6, so a late
     * onServiceConnected from bind 5 sees 5 != 6 and returns.
     */
    public long generation;

    /**
     * bindIfNeeded binds only while this is true; the class itself never sets it.
     */
    public boolean owned;

    /**
     * Once true, close returns early and bindIfNeeded never binds again.
     */
    public boolean closed;

    public NativeSettingsServiceBinding(Context context, LifecycleRegistry lifecycle) {
        NativeSettingsServiceBinding this_ = this;
        this.context = context;
        this.lifecycle = lifecycle;
        // Ordinal 1 is ON_START, ordinal 4 is ON_STOP.
        this.observer = (LifecycleOwner source, Lifecycle.Event event) -> {
            switch (event.ordinal()) {
                case 1: {
                    this_.bindIfNeeded();
                    break;
                }
                case 4: {
                    this_.unbindCurrentConnection();
                    break;
                }
                default: {
                    break;
                }
            }
        };
        // LifecycleRegistry replays events up to its current state to a new observer, so a
        // registry that is already STARTED triggers a bind here if owned is set.
        this_.lifecycle.addObserver(this_.observer);
    }

    @Override
    public final void close() {
        NativeSettingsServiceBinding this_ = this;
        if (this_.closed) return;
        this_.closed = true;
        this_.lifecycle.removeObserver(this_.observer);
        this_.unbindCurrentConnection();
    }

    public final void bindIfNeeded() {
        NativeSettingsServiceBinding this_ = this;
        // The state check also covers direct calls that are not driven by ON_START.
        if (this_.closed || !this_.owned || this_.boundConnection != null || this_.lifecycle.getCurrentState().compareTo(Lifecycle.State.STARTED) < 0) {
            return;
        }
        long bindingGeneration = ++this_.generation;
        // Callbacks from a connection that is no longer current are ignored.
        ServiceConnection connection = new ServiceConnection() {

            public void onServiceConnected(ComponentName name, IBinder binder) {
                boolean current = (this_.boundConnection == this) && bindingGeneration == this_.generation;
                boolean stale = (!current);
                if (stale) return;
                this_.service = binder instanceof ReverbService.BackgroundRecorderBinder ? ((ReverbService.BackgroundRecorderBinder)binder).service : null;
            }

            public void onServiceDisconnected(ComponentName name) {
                boolean current = (this_.boundConnection == this) && bindingGeneration == this_.generation;
                boolean stale = (!current);
                if (stale) return;
                this_.service = null;
            }
        };
        // Stored before bindService so that callbacks delivered during or after the call pass the
        // current check.
        this_.boundConnection = connection;
        Object result;
        try {
            // Flags 0 omit BIND_AUTO_CREATE, so this bind does not create the service itself.
            result = this_.context.bindService(new Intent(this_.context, ReverbService.class), connection, 0);
        } catch (Throwable e) {
            result = new Result.Failure(e);
        }
        // A thrown exception counts as a failed bind, the same as a false return.
        boolean bound = result instanceof Result.Failure ? false : ((Boolean)result).booleanValue();
        // Rolls back only if no unbind replaced the connection during the call; the generation
        // bump drops any callback still queued for it.
        if (!bound && this_.boundConnection == connection) {
            this_.boundConnection = null;
            ++this_.generation;
            this_.service = null;
        }
    }

    public final void unbindCurrentConnection() {
        NativeSettingsServiceBinding this_ = this;
        ServiceConnection connection = this_.boundConnection;
        if (connection == null) return;
        // Fields are cleared before unbindService, so the old connection is already stale even if
        // the call throws, and its exception is swallowed.
        this_.boundConnection = null;
        ++this_.generation;
        this_.service = null;
        try {
            this_.context.unbindService(connection);
        } catch (Throwable e) {
        }
    }

    /**
     * The connection of one bind attempt of a service-mode AttachedFrameLoop. Its callbacks act
     * only while it is still the loop's current candidate (held in clock) and no bind or unbind
     * has bumped the generation since; the bound service is kept in the loop's sample.
     */
    public static final class BindCandidate implements ServiceConnection {

        public final long generation;

        public final AttachedFrameLoop loop;

        public BindCandidate(long generation, AttachedFrameLoop loop) {
            this.generation = generation;
            this.loop = loop;
        }

        private boolean current() {
            return loop.getClock() == this && generation == loop.getGeneration();
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!current()) return;
            // A binder of any other type stores a null sample instead of failing.
            loop.setSample(binder instanceof ReverbService.BackgroundRecorderBinder ? ((ReverbService.BackgroundRecorderBinder)binder).service : null);
        }

        public void onServiceDisconnected(ComponentName name) {
            if (!current()) return;
            loop.setSample(null);
        }
    }
}
