/*
 * Text positions cached for one Paragraph, kept as runs of offsets with their direction.
 */
package garravan.ui.text;

public final class NativeTextPositions {

    /*
     * Immutable value for a span of text offsets from start to end plus a direction flag, compared and
     * hashed by all three fields.
     */
    public static final class Run {
        public final int start;
        public final int end;
        public final boolean rtl;

        public Run(int start, int end, boolean rtl) {
            this.start = start;
            this.end = end;
            this.rtl = rtl;
        }

        /**
         * Runs with the same offsets but opposite direction are not equal; the same three fields feed
         * hashCode, so equal runs always hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Run)) return false;

            Run run = (Run) o;
            if (start != run.start) return false;
            if (end != run.end) return false;
            return rtl == run.rtl;
        }

        @Override
        public int hashCode() {
            int result = Integer.hashCode(start);
            result = 31 * result + Integer.hashCode(end);
            result = 31 * result + Boolean.hashCode(rtl);
            return result;
        }

        @Override
        public String toString() {
            return "Run(" +
                    "start=" + start +
                    ", end=" + end +
                    ", rtl=" + rtl +
                    ")";
        }
    }
}
