/*
 * Wraps saveTrimmedRecordingCopy so that any thrown exception is returned as a failed Result.
 */
package app.garravan.reverb

import android.content.Context

suspend fun saveTrimCopy(context: Context, targetRecording: RecordingEntity, startMillis: Int, endMillis: Int): Result<RecordingEntity> = runCatching { saveTrimmedRecordingCopy(context = context,recording = targetRecording,startMillis = startMillis,endMillis = endMillis) }
