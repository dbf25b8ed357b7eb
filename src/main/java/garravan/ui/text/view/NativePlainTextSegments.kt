/*
 * Segment iterators for moving an accessibility cursor through plain text by character, word,
 * line, paragraph or page. following gives the next segment that ends after the offset and
 * preceding the previous one that starts before it, each as [start, end], or null when there is
 * none in that direction.
 */
package garravan.ui.text.view

import garravan.ui.text.MultiParagraph
import java.text.BreakIterator
import kotlin.math.max
import kotlin.math.min

object NativePlainTextSegments {
    abstract class AbstractTextSegmentIterator {
        lateinit var text: String

        abstract fun following(current: Int): IntArray?

        abstract fun preceding(current: Int): IntArray?
    }

    /**
     * Kind 1 steps by character and kind 0 by word, through the BreakIterator in impl; the shared
     * instances are kept in the companion.
     */
    class WordTextSegmentIterator(private val kind: Byte) : AbstractTextSegmentIterator() {
        lateinit var impl: BreakIterator

        fun initialize(text: String) {
            this.text = text
            impl.setText(text)
        }

        override fun following(current: Int): IntArray? {
            if (current >= text.length) return null
            var start = max(current, 0)
            // A word starts at a boundary that is followed by a letter or digit.
            while (!impl.isBoundary(start) || kind.toInt() == 0 && !wordPart(start)) {
                start = impl.following(start)
                if (start == BreakIterator.DONE) return null
            }
            var end = impl.following(start)
            if (kind.toInt() == 0) {
                while (end != BreakIterator.DONE && end < text.length && wordPart(end - 1) && wordPart(end)) end = impl.following(end)
            }
            if (end == BreakIterator.DONE) return null
            return intArrayOf(start, end)
        }

        override fun preceding(current: Int): IntArray? {
            if (current <= 0) return null
            var end = min(current, text.length)
            // A word ends at a boundary that follows a letter or digit.
            while (!impl.isBoundary(end) || kind.toInt() == 0 && !wordPart(end - 1)) {
                end = impl.preceding(end)
                if (end == BreakIterator.DONE || end == 0) return null
            }
            var start = impl.preceding(end)
            if (kind.toInt() == 0) {
                while (start != BreakIterator.DONE && start > 0 && wordPart(start) && wordPart(start - 1)) start = impl.preceding(start)
            }
            if (start == BreakIterator.DONE) return null
            return intArrayOf(start, end)
        }

        private fun wordPart(index: Int): Boolean =
            index in text.indices && Character.isLetterOrDigit(text.codePointAt(index))

        companion object {
            @JvmStatic var characterInstance: WordTextSegmentIterator? = null
            @JvmStatic var instance: WordTextSegmentIterator? = null
        }
    }

    /** Steps over the runs of text between line feeds. */
    class ParagraphTextSegmentIterator : AbstractTextSegmentIterator() {
        override fun following(current: Int): IntArray? {
            var start = max(current, 0)
            while (start < text.length && text[start] == '\n') start++
            if (start >= text.length) return null
            val end = text.indexOf('\n', start).let { if (it < 0) text.length else it }
            return intArrayOf(start, end)
        }

        override fun preceding(current: Int): IntArray? {
            var end = min(current, text.length)
            while (end > 0 && text[end - 1] == '\n') end--
            if (end <= 0) return null
            val start = text.lastIndexOf('\n', end - 1) + 1
            return intArrayOf(start, end)
        }

        companion object {
            @JvmStatic var instance: ParagraphTextSegmentIterator? = null
        }
    }

    /** Steps over the lines of a laid out paragraph. */
    open class LineTextSegmentIterator(text: String, val paragraph: MultiParagraph) : AbstractTextSegmentIterator() {
        init {
            this.text = text
        }

        protected fun lineStart(line: Int): Int = if (line == 0) 0 else paragraph.getLineEnd(line - 1)

        override fun following(current: Int): IntArray? {
            if (current >= text.length) return null
            val offset = max(current, 0)
            var line = paragraph.getLineForOffset(offset)
            // From inside a line the next line is the segment.
            if (lineStart(line) != offset) line++
            if (line >= paragraph.lineCount) return null
            return intArrayOf(lineStart(line), paragraph.getLineEnd(line))
        }

        override fun preceding(current: Int): IntArray? {
            if (current <= 0) return null
            val offset = min(current, text.length)
            var line = paragraph.getLineForOffset(offset)
            if (offset == text.length) line = paragraph.lineCount - 1
            // From inside a line the segment is that line's start up to the offset's line end.
            if (offset <= lineStart(line)) line--
            if (line < 0) return null
            return intArrayOf(lineStart(line), paragraph.getLineEnd(line))
        }
    }

    /** Steps a visible page height at a time, page height being the paragraph's visible height. */
    class PageTextSegmentIterator(
        text: String,
        paragraph: MultiParagraph,
        private val geometry: PlainTextAccessibilityGeometry,
    ) : LineTextSegmentIterator(text, paragraph) {
        override fun following(current: Int): IntArray? {
            if (current >= text.length) return null
            val start = max(current, 0)
            val line = paragraph.getLineForOffset(start)
            val bottom = paragraph.getLineTop(line) + geometry.visibleBoundsInRoot.height
            var last = line
            while (last + 1 < paragraph.lineCount && paragraph.getLineBottom(last + 1) <= bottom) last++
            return intArrayOf(start, paragraph.getLineEnd(last))
        }

        override fun preceding(current: Int): IntArray? {
            if (current <= 0) return null
            val end = min(current, text.length)
            val line = paragraph.getLineForOffset(end).coerceAtMost(paragraph.lineCount - 1)
            val top = paragraph.getLineBottom(line) - geometry.visibleBoundsInRoot.height
            var first = line
            while (first > 0 && paragraph.getLineTop(first - 1) >= top) first--
            return intArrayOf(lineStart(first), end)
        }
    }
}
