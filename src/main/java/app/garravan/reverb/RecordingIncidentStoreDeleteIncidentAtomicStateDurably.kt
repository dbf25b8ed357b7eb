/*
 * Binds forceRecordingDirectoryDurable as a function value taking a File and returning Unit.
 */
package app.garravan.reverb

import java.io.File

internal val RecordingIncidentStoreDeleteIncidentAtomicStateDurably: Function1<File, Unit> = ::forceRecordingDirectoryDurable
