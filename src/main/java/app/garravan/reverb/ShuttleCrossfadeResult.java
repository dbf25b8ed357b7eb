/*
 * Pairs two byte buffers, output and tail. The constructor stores the caller's arrays without
 * copying, so later writes to them show through in this object.
 */
package app.garravan.reverb;

import java.util.Arrays;

public final class ShuttleCrossfadeResult {
  public final byte[] output;
  public final byte[] tail;

  public ShuttleCrossfadeResult(
      byte[] output,
      byte[] tail) {
    this.output = output;
    this.tail = tail;
  }


  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ShuttleCrossfadeResult)) return false;
    ShuttleCrossfadeResult that = (ShuttleCrossfadeResult) other;
    return Arrays.equals(output, that.output) && Arrays.equals(tail, that.tail);
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode hashes element contents, so two arrays holding the same bytes give the same
    // value.
    int result = Arrays.hashCode(output);
    result = 31 * result + Arrays.hashCode(tail);
    return result;
  }

  @Override
  public String toString() {
    // Arrays.toString prints every byte, so the text grows with buffer length.
    return "ShuttleCrossfadeResult("
        + "output="
        + java.util.Arrays.toString(output)
        + ", "
        + "tail="
        + java.util.Arrays.toString(tail)
        + ")";
  }
}
