/*
 * Binds accessibility for a settings screen. The constructor wires the top bar's title, navigation
 * and done views to one window cursor and geometry. Section and list bindings sit in nullable
 * fields, and progress views map to resources. close tears all of this down once and rethrows the
 * first failure.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.NativeTextSemanticsClipPolicy

import android.content.res.TypedArray
import android.media.MediaMetadataRetriever
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.NativeMainScreenViewAdmitChildren
import app.garravan.reverb.NativeWindowScrollAccessibilityEvents
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

class NativeSettingsAccessibilityBinding(
    val content: NativeSettingsScreenContent,
    val window: NativeWindowTextAccessibilityOwner,
    val sourceNode: (View) -> NativeSourceAccessibilityNode,
    val scrollEvents: NativeWindowScrollAccessibilityEvents,
    val admitChildren: NativeMainScreenViewAdmitChildren,
) : AutoCloseable {
    var closed = false
    /**
     * Keyed by view identity, so distinct views that compare equal keep separate entries; every
     * value is released on close.
     */
    val progress = IdentityHashMap<SettingsCalibrationProgressView, AutoCloseable>()
    val clips = NativeTextSemanticsClipPolicy(content::sourceClip)
    val topBar: TopBarAccessibilityBindings
    var sections: NativePageTextAccessibilityOwner? = null
    var sectionView: SettingsSectionListView? = null
    var listScroll: NativeLibraryRecyclerAccessibility? = null
    var listViewport: ReverbLibraryRecyclerView? = null

    init {
        val topBarView = content.topBar
        val cursor = window.cursor
        // Built once and shared by all three top bar bindings, along with the single cursor.
        val geometry = window.geometry(WindowTextSourceProvider(content, clips, window))
        topBar = TopBarAccessibilityBindings(
            title = topBarView.title.bindPlainTextAccessibility(
                cursor, geometry,
                TopBarTitleSource(sourceNode, topBarView), TopBarTitleClip(sourceNode, topBarView),
            ),
            navigation = topBarView.navigation.bindAccessibility(cursor, geometry, sourceNode),
            done = topBarView.done.bindAccessibility(cursor, geometry, sourceNode),
        )
    }

    override fun close() {
        // The flag is set before any cleanup, so a repeat call does nothing even when the first
        // call threw.
        if (closed) return
        closed = true
        var failure: Throwable? = null
        // Keeps the first error and adds later ones as suppressed; the identity check avoids
        // self-suppression, which Throwable rejects.
        fun close(value: AutoCloseable?) {
            try { value?.close() } catch (error: Throwable) {
                val first = failure
                if (first == null) failure = error else if (first !== error) first.addSuppressed(error)
            }
        }
        fun release(value: Any?) {
            try {
                // AutoCloseable is checked first, so a value that also matches a later branch is
                // only closed; values of other types are ignored.
                when (value) {
                    is AutoCloseable -> value.close()
                    is ExecutorService -> shutdown(value)
                    is TypedArray -> value.recycle()
                    is MediaMetadataRetriever -> value.release()
                }
            } catch (error: Throwable) {
                val first = failure
                if (first == null) failure = error else if (first !== error) first.addSuppressed(error)
            }
        }
        // Every step runs even if an earlier close failed, because failures are stored here rather
        // than thrown.
        close(topBar); close(sections); sections = null; sectionView = null; close(listScroll); listScroll = null; listViewport = null
        // Releases from a snapshot of the values, then empties the map.
        progress.values.toList().forEach(::release); progress.clear()
        // For example, if topBar throws A and listScroll throws B, A is thrown with B suppressed.
        failure?.let { throw it }
    }

    companion object {
        private fun shutdown(executor: ExecutorService) {
            // The common pool is never shut down here.
            if (executor === ForkJoinPool.commonPool() || executor.isTerminated) return
            executor.shutdown()
            var interrupted = false
            while (!executor.isTerminated) {
                // Keeps waiting after an interrupt; only the first interrupt calls shutdownNow.
                try { executor.awaitTermination(1, TimeUnit.DAYS) } catch (_: InterruptedException) {
                    if (!interrupted) { executor.shutdownNow(); interrupted = true }
                }
            }
            // Restores the interrupt status that was swallowed while waiting.
            if (interrupted) Thread.currentThread().interrupt()
        }

        fun refreshVisit(
            out: IdentityHashMap<SettingsCalibrationProgressView, Boolean>,
            view: View,
        ) {
            // Depth-first: a view is marked before its children, and a progress view that is also
            // a group is still descended into.
            if (view is SettingsCalibrationProgressView) out[view] = true
            if (view is ViewGroup) repeat(view.childCount) { child -> refreshVisit(out, view.getChildAt(child)) }
        }
    }
}
