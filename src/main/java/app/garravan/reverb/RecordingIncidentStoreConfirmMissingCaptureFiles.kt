/*
 * Another File-to-Unit function value that delegates directly to forceRecordingDirectoryDurable.
 */
package app.garravan.reverb

import java.io.File

internal val RecordingIncidentStoreConfirmMissingCaptureFiles: Function1<File, Unit> = ::forceRecordingDirectoryDurable
