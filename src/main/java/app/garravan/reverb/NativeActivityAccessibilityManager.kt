/*
 * The activity's view of the platform accessibility settings that feedback timing depends on: how
 * long transient feedback stays up when the user asked for more time to read or act (Android 10+).
 */
package app.garravan.reverb

import android.content.Context
import android.os.Build
import android.view.accessibility.AccessibilityManager

class NativeActivityAccessibilityManager(context: Context) {
    private val manager = context.getSystemService(AccessibilityManager::class.java)

    /** The platform's recommended timeout for content of the given kinds; never below original. */
    fun recommendedTimeoutMillis(originalTimeoutMillis: Long, uiContentFlags: Int): Long {
        val platform = manager ?: return originalTimeoutMillis
        if (Build.VERSION.SDK_INT < 29) return originalTimeoutMillis
        val recommended = platform.getRecommendedTimeoutMillis(originalTimeoutMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), uiContentFlags)
        // Integer.MAX_VALUE means the content should stay until the user dismisses it.
        return if (recommended == Int.MAX_VALUE) Long.MAX_VALUE else maxOf(originalTimeoutMillis, recommended.toLong())
    }
}

/**
 * The time transient feedback stays up: the base time, lengthened by the user's accessibility
 * timeout for text, and for controls when the feedback offers an action or is kept longer so the
 * user can still act on it.
 */
internal fun recommendedFeedbackTimeoutMillis(
    accessibilityManager: NativeActivityAccessibilityManager,
    baseTimeoutMillis: Long,
    hasAction: Boolean,
    keepLonger: Boolean,
): Long {
    var flags = AccessibilityManager.FLAG_CONTENT_TEXT
    if (hasAction || keepLonger) flags = flags or AccessibilityManager.FLAG_CONTENT_CONTROLS
    return accessibilityManager.recommendedTimeoutMillis(baseTimeoutMillis, flags)
}
