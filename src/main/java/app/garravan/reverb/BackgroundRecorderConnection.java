/*
 * Service connection stamped with the binding generation it was created for. On connect or
 * disconnect, it touches the shared AttachedFrameLoop only if the loop still names this object as
 * its clock and the loop's generation equals the stamp. Callbacks from a superseded binding are
 * therefore ignored.
 */
package app.garravan.reverb;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import garravan.ui.animation.view.AttachedFrameLoop;

public final class BackgroundRecorderConnection implements ServiceConnection {
    public final AttachedFrameLoop loop;
    public final long bindingGeneration;

    public BackgroundRecorderConnection(long bindingGeneration, AttachedFrameLoop loop) {
        this.bindingGeneration = bindingGeneration;
        this.loop = loop;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        name.getClass();
        service.getClass();
        AttachedFrameLoop loop = this.loop;
        long generation = loop.getGeneration();
        boolean current = ((BackgroundRecorderConnection) loop.getClock()) == this;
        // A connection stamped 2, reporting after the loop has moved to generation 3, leaves
        // loop.sample untouched.
        if (current && this.bindingGeneration == generation) {
            ReverbService.BackgroundRecorderBinder binder = null;
            if (service instanceof ReverbService.BackgroundRecorderBinder) {
                binder = (ReverbService.BackgroundRecorderBinder) service;
            }
            // A binder of any other type clears sample to null instead of storing a wrong
            // reference.
            loop.setSample(binder == null ? null : binder.service);
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        name.getClass();
        AttachedFrameLoop loop = this.loop;
        long generation = loop.getGeneration();
        boolean current = ((BackgroundRecorderConnection) loop.getClock()) == this;
        if (current && this.bindingGeneration == generation) {
            // sample is cleared only for the current binding, so a late disconnect from an old
            // connection cannot wipe a newer service.
            loop.setSample(null);
        }
    }
}
