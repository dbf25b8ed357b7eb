/*
 * Why a file copy was journaled: a rename done by copying, or restoring a file from a deletion
 * claim. code is the journal's encoding.
 */
package app.garravan.reverb

enum class FileCopyPurpose(val code: Int) {
    RENAME(0),
    CLAIM_RESTORE(1),
}
