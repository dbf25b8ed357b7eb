/*
 * Immutable result of fitReverbIcon. It holds the float size to draw the icon at, an integer cache
 * size rounded up from that size, and the left and top pixel offsets that center the drawn square
 * in its viewport. All six fields are public and final, and equals, hashCode and toString cover
 * every one of them.
 */
package app.garravan.reverb.nativeui;

/**
 * Pixel geometry by which a native icon drawable needs to be fitted into a host view.
 */
public final class ReverbIconFit {
        public final float drawWidth;
        public final float drawHeight;
        /**
         * When built by fitReverbIcon these are the ceiling of the draw size, so never smaller
         * than it; e.g. a draw size of 59.5 gives 60.
         */
        public final int cacheWidth;
        public final int cacheHeight;
        /**
         * Offsets come from the draw size rounded to the nearest integer, not from the cache size,
         * so they can differ by one pixel from centering the cache box.
         */
        public final int left;
        public final int top;

        public ReverbIconFit(float drawWidth, float drawHeight, int cacheWidth, int cacheHeight, int left, int top) {
                this.drawWidth = drawWidth;
                this.drawHeight = drawHeight;
                this.cacheWidth = cacheWidth;
                this.cacheHeight = cacheHeight;
                this.left = left;
                this.top = top;
        }

        @Override
        public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof ReverbIconFit)) return false;
                ReverbIconFit that = (ReverbIconFit) o;
                // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f,
                // which matches Float.hashCode below, so equal fits always hash alike.
                if (Float.compare(drawWidth, that.drawWidth) != 0) return false;
                if (Float.compare(drawHeight, that.drawHeight) != 0) return false;
                if (cacheWidth != that.cacheWidth) return false;
                if (cacheHeight != that.cacheHeight) return false;
                if (left != that.left) return false;
                if (top != that.top) return false;
                return true;
        }

        @Override
        public int hashCode() {
                int result = Float.hashCode(drawWidth);
                result = 31 * result + Float.hashCode(drawHeight);
                result = 31 * result + Integer.hashCode(cacheWidth);
                result = 31 * result + Integer.hashCode(cacheHeight);
                result = 31 * result + Integer.hashCode(left);
                result = 31 * result + Integer.hashCode(top);
                return result;
        }

        @Override
        public String toString() {
                return "ReverbIconFit(drawWidth=" + drawWidth
                        + ", drawHeight=" + drawHeight
                        + ", cacheWidth=" + cacheWidth
                        + ", cacheHeight=" + cacheHeight
                        + ", left=" + left
                        + ", top=" + top + ")";
        }
}
