/*
 * The display name a recording is saved under: characters a file name may not hold become '_',
 * blanks and leading dots (which would hide the file) go, and a name longer than a file system
 * allows (255 UTF-8 bytes) is cut before its extension.
 */
package app.garravan.reverb

fun normalizeFileRecordingDisplayName(name: String): String {
    val cleaned = name.map { if (it < ' ' || it in "/\\:*?\"<>|") '_' else it }.joinToString("").trim().trimStart('.')
    val dot = cleaned.lastIndexOf('.').takeIf { it > 0 } ?: cleaned.length
    var base = cleaned.substring(0, dot)
    val extension = cleaned.substring(dot)
    while ((base + extension).toByteArray().size > 255) base = base.dropLast(if (base.length > 1 && base[base.length - 1].isLowSurrogate()) 2 else 1)
    return base + extension
}
