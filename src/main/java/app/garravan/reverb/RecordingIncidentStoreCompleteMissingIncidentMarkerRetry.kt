/*
 * Exposes forceRecordingDirectoryDurable as a File-to-Unit function value for passing around.
 */
package app.garravan.reverb

import java.io.File

internal val RecordingIncidentStoreCompleteMissingIncidentMarkerRetry: Function1<File, Unit> = ::forceRecordingDirectoryDurable
