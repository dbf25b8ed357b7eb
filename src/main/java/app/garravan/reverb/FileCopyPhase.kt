/*
 * The journaled phases of one file copy, in order: the target name is RESERVED, the target file
 * CREATED, its content VERIFIED, and finally CATALOGED. Phases compare by this order; code is the
 * journal's encoding.
 */
package app.garravan.reverb

enum class FileCopyPhase(val code: Int) {
    RESERVED(0),
    CREATED(1),
    VERIFIED(2),
    CATALOGED(3),
}
