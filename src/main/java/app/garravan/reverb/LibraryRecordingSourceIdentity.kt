/*
 * The catalogued identity of a recording shown in the Library, keyed by its id: a finished save
 * whose published recording has this identity is already listed.
 */
package app.garravan.reverb

data class LibraryRecordingSourceIdentity(val identity: String)
