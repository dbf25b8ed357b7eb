/*
 * Turns one ShuttleUnityBlock into interleaved PCM-16 bytes by slicing a cached decode window. A
 * new lattice-aligned window is decoded through the caller's callback only when the cached one
 * does not cover the block with enough guard margin. Each window is clamped to the block's lower
 * and upper frames and stored in cached, so consecutive render calls on nearby frames reuse one
 * decode. After slicing, render can mirror the frame order and apply a short smoothstep fade-in.
 * Nothing here is synchronized, and cached is a public mutable field.
 */
package app.garravan.reverb;

import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function2;

/**
 * Serves block PCM from one cached, lattice-aligned decode window.
 * The decoded window never reaches past the block's lower and upper frames.
 */
@SuppressWarnings("nullness")
public final class ShuttleUnityPcm {
    /** The decoded material admitted by one signal-frame interval. */
    public static final class Window {
        /**
         * Positions in frames: start and end bound the decoded pcm, while lower and upper record
         * the block bounds the window was clamped to.
         */
        public final long start, end, lower, upper;
        public final byte[] pcm;
        public Window(long start, long end, long lower, long upper, byte[] pcm) {
            this.start = start; this.end = end; this.lower = lower; this.upper = upper; this.pcm = pcm;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Window)) return false;
            Window other = (Window) o;
            return start == other.start && end == other.end && lower == other.lower && upper == other.upper
                    && pcm.equals(other.pcm);
        }

        @Override
        public int hashCode() {
            int result = Long.hashCode(start);
            result = result * 31 + Long.hashCode(end);
            result = result * 31 + Long.hashCode(lower);
            result = result * 31 + Long.hashCode(upper);
            return result * 31 + Arrays.hashCode(pcm);
        }

        @Override
        public String toString() {
            return "Window(start=" + start + ", end=" + end + ", lower=" + lower + ", upper=" + upper
                    + ", pcm=" + Arrays.toString(pcm) + ")";
        }
    }

    /**
     * Derived once from sampleRate: at 48000 Hz, lattice is 1920 frames, guard is 192 and
     * edgeFrames is 96.
     */
    public final int sampleRate, channelCount, frameBytes, lattice, guard, edgeFrames;

    public Window cached;

    /**
     * @param sampleRate signal rate in Hz; windows align to a {@literal ~}40 ms decode lattice.
     * @param channelCount interleaved channel count; all frames stride by this many shorts.
     */
    public ShuttleUnityPcm(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.frameBytes = RangeExportAudioKt.pcm16FrameBytes(channelCount);
        // Math.max keeps lattice at least 1 so the divisions in render never divide by zero; guard
        // and edgeFrames may round to 0 at very low rates.
        this.lattice = Math.max(1, (int) Math.round(sampleRate * 0.04));
        this.guard = (int) Math.round(sampleRate * 0.004);
        this.edgeFrames = (int) Math.round(sampleRate * 0.002);
    }

    /**
     * Renders one block's material by decoding when needed and applying framed edge transforms.
     *
     * @param block the covered block to materialize; never {@code null}.
     * @param decodeWindow called with start/end seconds, returns decoded interleaved PCM-16 or {@code null} on failure.
     * @return the block's interleaved PCM-16 bytes.
     * @throws IllegalStateException when decoding fails or does not cover the block.
     */
    public byte[] render(ShuttleUnityBlock block, Function2<? super Double, ? super Double, byte[]> decodeWindow) {
        long aligned = block.getUpperFrame();
        long lower = block.getLowerFrame();
        long startFrame = block.getFirstFrame();
        long endFrame = block.getEndFrame();
        Window window = this.cached;
        // Reuse requires the block's bounds to contain the cached window's bounds. The requested
        // frames must also sit at least guard frames inside the window, except at an edge that
        // already equals the block's bound, since decoding is clamped there anyway.
        if (window == null
                || lower > window.lower
                || aligned < window.upper
                || startFrame < window.start + (window.start == lower ? 0 : guard)
                || endFrame > window.end - (window.end == aligned ? 0 : guard)) {
            // Decode whole lattice steps with one step of margin on each side, kept within the block's bounds.
            long decodedLower = Math.max(lower, startFrame / lattice * lattice - lattice);
            // Example at 48000 Hz with lower 0, upper 100000 and frames 5000 to 6000: decodedLower
            // is max(0, 2·1920 − 1920) = 1920 and decodedUpper is min(100000, (4 + 1)·1920) =
            // 9600, so the callback gets 0.04 s to 0.2 s.
            long decodedUpper = Math.min(aligned, ((endFrame + lattice - 1) / lattice + 1) * lattice);
            byte[] decoded = decodeWindow.invoke((double) decodedLower / sampleRate, (double) decodedUpper / sampleRate);
            if (decoded == null) {
                throw new IllegalStateException("Shuttle PCM window is unavailable");
            }
            // The decode must hold whole frames and reach at least endFrame, which in the example
            // is 6000 − 1920 = 4080 frames; a result that stops short of decodedUpper is still
            // accepted.
            if (decoded.length % frameBytes != 0 || decoded.length / frameBytes < endFrame - decodedLower) {
                throw new IllegalStateException("Shuttle PCM window did not cover the admitted frames");
            }
            // The window ends where the decoded PCM runs out when that comes before the requested end.
            window = new Window(
                    decodedLower,
                    Math.min(decodedUpper, decodedLower + decoded.length / frameBytes),
                    lower,
                    aligned,
                    decoded
            );
            this.cached = window;
        }
        // The cached window needs not match this frame interval exactly.
        byte[] pcm = ArraysKt.copyOfRange(window.pcm, (int) ((startFrame - window.start) * frameBytes), (int) ((endFrame - window.start) * frameBytes));
        if (block.getReverse()) {
            // Reversal swaps whole frames from both ends toward the middle and keeps channel order
            // inside each frame; with an odd count the middle frame stays put.
            int frames = pcm.length / frameBytes;
            for (int index = 0; index < frames / 2; index++) {
                // Byte offset of the frame at the same distance from the end, so index 0 pairs
                // with the last frame.
                int mirror = pcm.length - index * frameBytes - frameBytes;
                for (int byteIndex = 0; byteIndex < frameBytes; byteIndex++) {
                    int location = index * frameBytes + byteIndex;
                    byte held = pcm[location];
                    pcm[location] = pcm[mirror + byteIndex];
                    pcm[mirror + byteIndex] = held;
                }
            }
        }
        int paintedFrames = pcm.length / frameBytes;
        if (block.getFadeIn()) {
            // Smoothstep fade-in over the block head.
            int fadeFrames = Math.min(edgeFrames, paintedFrames);
            for (int frame = 0; frame < fadeFrames; frame++) {
                float position = (float) frame / fadeFrames;
                float gain = position * position * (3f - 2f * position);
                for (int channel = 0; channel < channelCount; channel++) {
                    // location counts samples, one per channel per frame, and is passed to
                    // readPcm16 and writePcm16 unchanged.
                    int location = frame * channelCount + channel;
                    RangeExportAudioKt.writePcm16(pcm, location, Math.round(RangeExportAudioKt.readPcm16(pcm, location) * gain));
                }
            }
        }
        return pcm;
    }
}
