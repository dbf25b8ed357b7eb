/*
 * In-memory byte sink that caps its contents at 8388600 bytes and, when finished, appends a CRC32
 * trailer. Both write overloads check the cap before delegating to ByteArrayOutputStream, and
 * finishWithChecksum reads the protected buf and count directly rather than copying through
 * toByteArray. The variant byte chooses the message passed on a refused write and whether
 * finishWithChecksum checks the count again.
 */
package app.garravan.reverb;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

// variant 0 buffers a save manifest; any other value buffers a PCM reference batch.
public final class DurableSaveManifestBuffer extends ByteArrayOutputStream {
    /**
     * Fixed at construction; 0 and every other value give the only two behaviors.
     */
    public final byte variant;

    public DurableSaveManifestBuffer(byte variant) {
        this.variant = variant;
    }

    // Returns the contents followed by their CRC32 as 8 big-endian bytes.
    public final byte[] finishWithChecksum() {
        switch (this.variant) {
            case 0:
                if (this.count <= 8388600) {
                    CRC32 crc32 = new CRC32();
                    crc32.update(this.buf, 0, this.count);
                    long value = crc32.getValue();
                    // For a count of 3 the result holds 11 bytes: the 3 payload bytes, then the
                    // checksum at indexes 3 to 10.
                    byte[] result = new byte[this.count + 8];
                    System.arraycopy(this.buf, 0, result, 0, this.count);
                    for (int i = 0; i < 8; i++) {
                        // The shift emits the highest byte first; a CRC32 value fits in 32 bits,
                        // so the first four trailer bytes are always zero.
                        result[this.count + i] = (byte) (value >>> ((7 - i) * 8));
                    }
                    return result;
                }
                throw new IllegalStateException("Save manifest too large");
            default:
                CRC32 crc322 = new CRC32();
                crc322.update(this.buf, 0, this.count);
                long value2 = crc322.getValue();
                byte[] result2 = new byte[this.count + 8];
                System.arraycopy(this.buf, 0, result2, 0, this.count);
                for (int i2 = 0; i2 < 8; i2++) {
                    result2[this.count + i2] = (byte) (value2 >>> ((7 - i2) * 8));
                }
                return result2;
        }
    }

    @Override // java.io.ByteArrayOutputStream
    public final void write(int value) {
        switch (this.variant) {
            case 0:
                // A single byte is accepted only while fewer than 8388600 bytes are buffered;
                // otherwise nothing is appended.
                if (size() < 8388600) {
                    super.write(value);
                    break;
                } else {
                    throw new IllegalStateException("Save manifest too large");
                }
            default:
                if (size() < 8388600) {
                    super.write(value);
                    break;
                } else {
                    throw new IllegalStateException("PCM reference batch exceeds limit");
                }
        }
    }

    @Override // java.io.ByteArrayOutputStream
    public final void write(byte[] bytes, int offset, int length) {
        byte variant = this.variant;
        switch (variant) {
            case 0:
                // Subtracting size rather than adding length avoids int overflow; with 8388590
                // bytes buffered, a 20-byte write exceeds the remaining 10 and is refused whole,
                // with no partial append.
                if (length <= 8388600 - size()) {
                    super.write(bytes, offset, length);
                    break;
                } else {
                    throw new IllegalStateException("Save manifest too large");
                }
            default:
                if (length <= 8388600 - size()) {
                    super.write(bytes, offset, length);
                    break;
                } else {
                    throw new IllegalStateException("PCM reference batch exceeds limit");
                }
        }
    }
}
