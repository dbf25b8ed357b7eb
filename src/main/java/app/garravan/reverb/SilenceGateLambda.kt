/*
 * Dispatches on classId to one of twelve numbered single-argument actions or a fallback. Each
 * action casts p1 to the type it expects, so an argument of the wrong type throws
 * ClassCastException.
 */
package app.garravan.reverb

import android.app.Activity
import android.content.UriPermission

class SilenceGateLambda(
    private val classId: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (classId) {
        0 -> {
            // Produces the same hz:db form that encodeSilenceGate writes.
            val it = p1 as SilencePoint
            "${it.hz}:${it.db}"
        }
        // Cases 1, 5, 9 and 11 and the fallback only check the argument's type and return Unit.
        1 -> {
            p1 as String
            Unit
        }
        2 -> {
            val marker = p1 as PendingAppProcessExit
            marker.endedByMillis
        }
        3 -> {
            val marker = p1 as PendingAppProcessExit
            marker.marker.processStartedAtMillis
        }
        4 -> {
            val marker = p1 as PendingAppProcessExit
            marker.marker.pid
        }
        5 -> {
            p1 as Throwable
            Unit
        }
        6 -> {
            val it = p1 as UriPermission
            // True only for read grants whose URI parses to a document storage scope that has no
            // document ID.
            it.isReadPermission &&
                parseDocumentStorageScope(it.uri.toString()).let { scope -> scope != null && scope.documentId == null }
        }
        7 -> {
            val activity = p1 as Activity
            activity is MainActivity
        }
        8 -> {
            // Posts any error message as error feedback; a result without a message does nothing.
            val result = p1 as ReverbService.UiCaptureCommandResult
            result.errorMessage?.let { message ->
                AppFeedbackCenter.post(message, FeedbackTone.ERROR)
            }
            Unit
        }
        9 -> {
            p1 as RetentionConfiguration
            Unit
        }
        10 -> {
            val db = p1 as Float
            db.toString()
        }
        11 -> {
            p1 as Throwable
            Unit
        }
        else -> {
            val block = p1 as Throwable
            Unit
        }
    }

}
