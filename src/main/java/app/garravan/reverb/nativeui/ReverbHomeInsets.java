/*
 * Immutable value object holding four integer insets: a top offset for the status area and left,
 * right and bottom offsets for content. The fields are public and final, so an instance never
 * changes after construction. equals, hashCode and toString cover all four fields in the same
 * order, so two instances with the same numbers are interchangeable, including as hash keys.
 */
package app.garravan.reverb.nativeui;

public final class ReverbHomeInsets {
        public final int statusTop;
        public final int contentLeft;
        public final int contentRight;
        public final int contentBottom;

        public ReverbHomeInsets(int statusTop, int contentLeft, int contentRight, int contentBottom) {
                this.statusTop = statusTop;
                this.contentLeft = contentLeft;
                this.contentRight = contentRight;
                this.contentBottom = contentBottom;
        }

        @Override
        public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof ReverbHomeInsets)) return false;
                ReverbHomeInsets that = (ReverbHomeInsets) o;
                if (statusTop != that.statusTop) return false;
                if (contentLeft != that.contentLeft) return false;
                if (contentRight != that.contentRight) return false;
                if (contentBottom != that.contentBottom) return false;
                return true;
        }

        @Override
        public int hashCode() {
                // Standard 31-multiplier hash over the same fields that equals compares, so equal
                // insets always hash alike; field order matters, e.g. (1,0,0,0) hashes to 29791
                // and (0,1,0,0) to 961.
                int result = Integer.hashCode(statusTop);
                result = 31 * result + Integer.hashCode(contentLeft);
                result = 31 * result + Integer.hashCode(contentRight);
                result = 31 * result + Integer.hashCode(contentBottom);
                return result;
        }

        @Override
        public String toString() {
                return "ReverbHomeInsets(statusTop=" + statusTop
                        + ", contentLeft=" + contentLeft
                        + ", contentRight=" + contentRight
                        + ", contentBottom=" + contentBottom + ")";
        }
}
