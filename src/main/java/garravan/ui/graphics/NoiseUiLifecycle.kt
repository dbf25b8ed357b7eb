/*
 * Ties the shared grain texture to the application's UI lifecycle. installed records, per
 * application, that the callbacks are registered (weakly, so it never keeps an application
 * alive). The callbacks start preparing the grain tile when an activity that wants grain is
 * created, and retire the tile (NoiseTextureFunction0 id 12) once the UI is hidden or memory runs
 * low, then run onRetired.
 */
package garravan.ui.graphics

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import java.util.WeakHashMap

object NoiseUiLifecycle {
    @JvmField
    val installed: MutableMap<Application, Unit> = WeakHashMap()
}

class NoiseUiLifecycleCallbacks(
    private val enabledFor: (Activity) -> Boolean,
    private val onRetired: () -> Unit,
) : Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (enabledFor(activity)) NoiseTexture.INSTANCE.prepare()
    }

    override fun onTrimMemory(level: Int) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) retire()
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() = retire()

    private fun retire() {
        NoiseTextureFunction0(12.toByte()).invoke()
        onRetired()
    }

    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
    override fun onConfigurationChanged(newConfig: Configuration) = Unit
}
