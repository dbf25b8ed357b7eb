/*
 * Turns a failure into a short message for the user. appFailureDetail walks the cause chain to
 * classify the first recognisable exception and captures its type, errno code and a sanitized
 * message. actionableErrorMessage maps that detail to localized text and joins it after the base
 * message. safeReportedErrorDetail strips stack traces and sensitive-looking text from any message
 * before it is shown.
 */
package app.garravan.reverb

import android.content.Context
import android.system.ErrnoException
import android.system.OsConstants

import java.io.FileNotFoundException
import java.nio.file.AccessDeniedException
import java.nio.file.NoSuchFileException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException

@Suppress("LongParameterList")
internal fun actionableErrorMessage(
    context: Context,
    baseMessage: String,
    failure: Throwable?
): String {
    val detail = appFailureDetail(failure)
    // A null failure yields UNKNOWN, so some reason text always appears.
    val reasonText = when (detail.reason) {
        AppFailureReason.PERMISSION -> context.getString(R.string.failure_reason_permission)
        AppFailureReason.MISSING -> context.getString(R.string.failure_reason_missing)
        AppFailureReason.SPACE -> context.getString(R.string.failure_reason_space)
        AppFailureReason.READ_ONLY -> context.getString(R.string.failure_reason_read_only)
        AppFailureReason.BUSY -> context.getString(R.string.failure_reason_busy)
        AppFailureReason.CANCELLED -> context.getString(R.string.failure_reason_cancelled)
        AppFailureReason.UNKNOWN -> context.getString(R.string.failure_reason_unknown)
    }
    // A code takes precedence over a bare type name; for example, an ErrnoException with ENOSPC
    // uses failure_code with the type and errno, while an unclassified IOException uses
    // failure_type.
    val diagnostic = when {
        detail.code != null ->
            context.getString(R.string.failure_code, detail.type.orEmpty(), detail.code)
        detail.type != null ->
            context.getString(R.string.failure_type, detail.type)
        else -> ""
    }
    // Blank parts, such as an empty diagnostic or a missing reported detail, are dropped before
    // the rest are joined with single spaces.
    return listOf(
        baseMessage.trim(),
        reasonText,
        diagnostic,
        detail.reported?.let { context.getString(R.string.failure_reported_detail, it) }.orEmpty()
    ).filter { it.isNotBlank() }.joinToString(" ")
}

/** actionableErrorMessage in the receiver form most callers use. */
@JvmName("contextActionableErrorMessage")
internal fun Context.actionableErrorMessage(baseMessage: String, failure: Throwable?): String =
    actionableErrorMessage(this, baseMessage, failure)

internal fun appFailureDetail(throwable: Throwable?): AppFailureDetail {
    var current = throwable
    // Identity comparison stops a cause chain that loops back on itself, even when an exception
    // overrides equals.
    val seen = Collections.newSetFromMap<Throwable>(IdentityHashMap())
    // Starts from the outer type so that a null or immediately stopped walk still yields a result.
    var fallback = AppFailureDetail(
        reason = AppFailureReason.UNKNOWN,
        type = throwable?.javaClass?.simpleName?.take(MaxDiagnosticTypeLength),
        code = null,
        reported = null
    )
    for (depth in 0 until MaxFailureDepth) {
        if (current == null || !seen.add(current)) break
        // Cancellation is checked first and reported as CANCELLED.
        val reason =
            if (current is CancellationException) AppFailureReason.CANCELLED
            else when (current) {
            is AccessDeniedException,
            is SecurityException -> AppFailureReason.PERMISSION
            is NoSuchFileException -> AppFailureReason.MISSING
            is FileNotFoundException -> AppFailureReason.MISSING
            is ErrnoException -> when (current.errno) {
                OsConstants.ENOSPC -> AppFailureReason.SPACE
                OsConstants.EACCES, OsConstants.EPERM -> AppFailureReason.PERMISSION
                OsConstants.ENOENT -> AppFailureReason.MISSING
                OsConstants.EROFS -> AppFailureReason.READ_ONLY
                OsConstants.EBUSY -> AppFailureReason.BUSY
                else -> AppFailureReason.UNKNOWN
            }
            else -> AppFailureReason.UNKNOWN
        }
        // Each examined level replaces the fallback, so an unclassified chain reports the deepest
        // level visited. That level's message is used if it has one; otherwise an earlier level's
        // message is kept.
        fallback = AppFailureDetail(
            reason = reason,
            type = current.javaClass.simpleName.take(MaxDiagnosticTypeLength),
            code = (current as? ErrnoException)?.errno,
            reported = safeReportedErrorDetail(160, current.message) ?: fallback.reported
        )
        // The first classified level wins; for example, a RuntimeException caused by an
        // ErrnoException with EROFS returns READ_ONLY together with that errno code.
        if (reason != AppFailureReason.UNKNOWN) return fallback
        current = current.cause
    }
    return fallback
}

// Drops stack frames, redacts locations, credentials, paths, addresses and long tokens,
// then bounds the result to maxLength characters.
internal fun safeReportedErrorDetail(
    maxLength: Int,
    message: String?
): String? {
    // Throws IllegalArgumentException when maxLength is outside 1..512.
    require(maxLength in 1..512)
    val primaryMessage = message?.take(MaxReportedErrorMessageLength)
        ?.takeIf(String::isNotBlank) ?: return null
    // An appended stack trace starts with a newline, a tab and "at ", so everything from that
    // point on is discarded.
    val firstFrame = primaryMessage.indexOf("\n\tat ")
    val withoutStack =
        if (firstFrame == -1) primaryMessage else primaryMessage.substring(0, firstFrame)
    // Order matters here. URIs are replaced before the path rules, so a URL becomes one marker
    // instead of a partial path. The authorization rule runs before the bearer and credential
    // rules, so the scheme word is consumed along with the value. Quoted paths go before unquoted
    // ones, and whitespace is collapsed last.
    val sanitized = withoutStack
        .replace(errorUri, "[location]")
        .replace(errorAuthorization, "[redacted]")
        .replace(errorBearer, "[redacted]")
        .replace(errorCredentials, "[redacted]")
        .replace(errorQuotedPath, "[path]")
        .replace(errorPath, "[path]")
        .replace(errorControls, " ")
        .replace(errorEmail, "[address]")
        .replace(errorLongToken, "[redacted]")
        .replace(errorWhitespace, " ")
        .trim()
    // Longer text keeps maxLength - 1 characters plus an ellipsis, so the result is at most
    // maxLength characters.
    val bounded =
        if (sanitized.length <= maxLength) sanitized
        else buildString {
            var end = maxLength - 1
            // Steps back one character instead of splitting a surrogate pair; for example,
            // maxLength 5 with a pair at indices 3 and 4 keeps three characters plus the ellipsis.
            if (
                end > 0 &&
                sanitized[end - 1].isHighSurrogate() &&
                sanitized[end].isLowSurrogate()
            ) {
                end -= 1
            }
            append(sanitized, 0, end)
            append('\u2026')
        }
    // Placeholder messages such as "Error" or "null", compared case-insensitively, return null, so
    // appFailureDetail keeps an earlier level's message instead.
    return bounded.takeIf { it.isNotBlank() && it.lowercase() !in uninformativeErrors }
}

private const val MaxFailureDepth = 16
private const val MaxDiagnosticTypeLength = 64
private const val MaxReportedErrorMessageLength = 2_048
/**
 * Control and format characters become spaces, which are collapsed later.
 */
private val errorControls = Regex("[\\p{Cc}\\p{Cf}]")
private val errorUri = Regex("(?i)\\b[a-z][a-z0-9+.-]*://[^\\s]+")
private val errorAuthorization = Regex(
    "(?i)\\bauthorization\\s*[:=]\\s*(?:\"[^\"]*\"|'[^']*'|(?:bearer\\s+|basic\\s+)?[^\\s,;]+)"
)
private val errorBearer = Regex(
    "(?i)\\bBearer\\s+[^\\s,;]+"
)
private val errorCredentials = Regex(
    "(?i)\\b(?:password|passwd|token|secret|authorization|api[_-]?key)\\s*[:=]\\s*" +
        "(?:\"[^\"]*\"|'[^']*'|[^\\s,;]+)"
)
/**
 * The backreference requires the same quote character that opened the path to close it.
 */
private val errorQuotedPath = Regex("([\"'])(?:[A-Za-z]:[\\\\/]|/)[^\"'\\r\\n]*\\1")
/**
 * An unquoted path runs to the next comma, semicolon or line break, so any words after it up to
 * that point are replaced too.
 */
private val errorPath = Regex("(?:[A-Za-z]:[\\\\/]|/)[^,;\\r\\n]*")
private val errorEmail = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
/**
 * Any unbroken run of 48 or more of these characters is redacted.
 */
private val errorLongToken = Regex("[A-Za-z0-9_+=/-]{48,}")
private val errorWhitespace = Regex("\\s+")
private val uninformativeErrors = setOf(
    "error",
    "unknown",
    "null",
    "an error occurred",
    "operation failed"
)
