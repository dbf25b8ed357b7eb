/*
 * Holds one live publication's identities, directory, authorizing object proof, source path set
 * and open output file.
 */
package app.garravan.reverb

import java.io.File
import java.io.RandomAccessFile

class DurablePcmPinsLivePublication(
    val identity: String,
    val rootIdentity: String,
    val directory: File,
    val authority: DurablePcmPins.ObjectProof,
    val sourcePaths: HashSet<String>,
    val output: RandomAccessFile,
)
