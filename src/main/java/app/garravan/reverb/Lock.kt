/*
 * Makes a byte-keyed object that answers profile-installer diagnostics and nested vertical scroll
 * callbacks, and provides a font-provider lookup. Each override branches on classId, but every
 * scroll and fling hook returns 0f, so the host never consumes any delta or velocity. fetchFonts
 * wraps one FontRequest in a list, finds a provider, queries it, and packs the results into a
 * NativeSourceFocusState. A trace section spans the whole lookup and is closed in finally on every
 * exit.
 */
package app.garravan.reverb

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import androidx.profileinstaller.ProfileInstaller
import androidx.tracing.Trace
import java.util.Collections
import garravan.ui.scroll.NativeVerticalNestedHost
import garravan.ui.scroll.NativeVerticalScrollSource

class Lock(
    @JvmField val classId: Byte,
) : ProfileInstaller.DiagnosticsCallback, NativeVerticalNestedHost {
    /**
     * For classId 11 nothing happens. Otherwise, result codes 6, 7 and 8 cast result to
     * Throwable?, so a non-null result of another type throws ClassCastException.
     */
    override fun onResultReceived(resultCode: Int, result: Any?) {
        when (classId) {
            11.toByte() -> Unit
            else -> if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
                val error = result as Throwable?
            }
        }
    }

    // Diagnostics carry no result to act on, so every classId ignores them.
    override fun onDiagnosticReceived(code: Int, data: Any?) = Unit

    /**
     * Both branches yield 0f, so none of available is taken before the child scrolls, whatever the
     * source.
     */
    override fun preScroll(available: Float, source: NativeVerticalScrollSource): Float =
        when (classId) {
            16.toByte() -> 0f
            else -> 0f
        }

    /**
     * Returns 0f, leaving all leftover scroll for the parent.
     */
    override fun postScroll(
        consumed: Float,
        available: Float,
        source: NativeVerticalScrollSource,
    ): Float =
        when (classId) {
            16.toByte() -> 0f
            else -> 0f
        }

    /**
     * Returns 0f, so no fling velocity is taken before the child.
     */
    override suspend fun preFling(available: Float): Float =
        when (classId) {
            16.toByte() -> 0f
            else -> 0f
        }

    override suspend fun postFling(consumed: Float, available: Float): Float =
        when (classId) {
            16.toByte() -> 0f
            else -> 0f
        }

    companion object {
        /**
         * Shared mutable slot that starts as null and is not assigned here.
         */
        @JvmField
        var DEFAULT: Lock? = null

        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun fetchFonts(
            context: Context,
            request: FontRequest,
        ): NativeSourceFocusState {
            // A single request gives a one-element list, so the loop below runs once.
            val requests = listOf(request)

            Trace.beginSection("FontProvider.getFontFamilyResult")
            try {
                val results = buildList(requests.size) {
                    for (i in requests.indices) {
                        val r = requests[i]
                        // The library's public lookup finds the provider and queries it in one
                        // call; a missing provider comes back as a status other than STATUS_OK.
                        val result = FontsContractCompat.fetchFonts(context, null, r)
                        // Because buildList is inline, this return exits fetchFonts at once and
                        // discards earlier results, while finally still ends the trace section.
                        if (result.statusCode != FontsContractCompat.FontFamilyResult.STATUS_OK) {
                            // No provider found for this request: report a pending invalidation.
                            val state = NativeSourceFocusState()
                            state.pendingOwnerInvalidation = true
                            // The active list is an immutable list holding one null entry.
                            state.active = Collections.singletonList(null)
                            return state
                        }
                        add(result.fonts)
                    }
                }
                // On success, active has one query result per request, in request order.
                val state = NativeSourceFocusState()
                state.pendingOwnerInvalidation = false
                state.active = results
                return state
            } finally {
                android.os.Trace.endSection()
            }
        }
    }
}
