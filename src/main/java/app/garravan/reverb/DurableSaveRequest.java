/*
 * Immutable description of one save: target name and directory id, container format, codec, sample
 * rate, channel count, PCM sample format and FLAC compression setting. Value equality over all
 * eight fields lets two requests for identical output be recognized as the same request.
 */
package app.garravan.reverb;

public final class DurableSaveRequest {
    public final int channelCount;
    public final ExportCodec codec;
    public final String directoryId;
    public final ExportFormat format;
    public final int sampleRate;
    public final PcmSampleFormat sampleFormat;
    /**
     * A plain int with no range check in this class.
     */
    public final int flacCompression;
    public final String name;

    public DurableSaveRequest(String name, String directoryId, ExportFormat format, ExportCodec codec, int sampleRate, int channelCount, PcmSampleFormat sampleFormat, int flacCompression) {
        this.name = name;
        this.directoryId = directoryId;
        this.format = format;
        this.codec = codec;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.sampleFormat = sampleFormat;
        this.flacCompression = flacCompression;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof DurableSaveRequest) {
                DurableSaveRequest other = (DurableSaveRequest) obj;
                // Strings compare by content and the other object fields by reference; name and
                // directoryId must be non-null.
                if (!this.name.equals(other.name) || !this.directoryId.equals(other.directoryId) || this.format != other.format || this.codec != other.codec || this.sampleRate != other.sampleRate || this.channelCount != other.channelCount || this.sampleFormat != other.sampleFormat || this.flacCompression != other.flacCompression) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // Folds all eight fields with multiplier 31, adding the ints directly; format, codec and
        // sampleFormat are dereferenced, so they must be non-null too.
        return (((((((((((((this.name.hashCode() * 31) + this.directoryId.hashCode()) * 31) + this.format.hashCode()) * 31) + this.codec.hashCode()) * 31) + this.sampleRate) * 31) + this.channelCount) * 31) + this.sampleFormat.hashCode()) * 31) + this.flacCompression;
    }

    public final String toString() {
        return "DurableSaveRequest(name=" + this.name + ", directoryId=" + this.directoryId + ", format=" + this.format + ", codec=" + this.codec + ", sampleRate=" + this.sampleRate + ", channelCount=" + this.channelCount + ", sampleFormat=" + this.sampleFormat + ", flacCompression=" + this.flacCompression + ")";
    }
}
