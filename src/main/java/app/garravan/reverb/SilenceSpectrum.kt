/*
 * Turns one block of interleaved PCM audio into per-channel power spectra and decides whether the
 * block counts as quiet against per-bin or per-frequency thresholds. analyze must run first. It
 * decodes and windows each channel and runs an in-place radix-2 FFT over shared buffers. It then
 * refines spectral peaks and, when energy piles up at the low or high edge of the spectrum, fits a
 * single tone there through calibrateEdgeTone and fitTone. classify and boundaryTransientChannels
 * only read the arrays and flags that the latest analyze call left behind, so each call overwrites
 * every earlier result.
 */
package app.garravan.reverb

import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * STFT spectrum analysis for the Silence Gate.
 *
 * The object owns all FFT buffers.
 */
internal class SilenceSpectrum(
    val sampleRate: Int,
    channels: Int,
    val format: PcmSampleFormat
) {
    val channels = channels.toByte()
    /**
     * FFT length is twice the largest power of two not above about a thirtieth of a second of
     * samples. At 48000 Hz, 48029 / 30 - 1 = 1599, highestOneBit gives 1024, and size is 2048. At
     * 7000 Hz the 256 floor applies and size is 512. At 192000 Hz size is 8192.
     */
    val size = Integer.highestOneBit(Math.max(256, (sampleRate + 29) / 30 - 1)) shl 1
    val hop = size / 2
    /**
     * Bytes per interleaved frame, e.g. 2 × 2 = 4 for stereo 16-bit.
     */
    val frameBytes = format.bytesPerSample * channels
    /**
     * Bins 0 through size / 2 inclusive, the non-redundant half of a real-input spectrum; 1025
     * bins when size is 2048.
     */
    val binCount = hop + 1

    val real = DoubleArray(size)
    val imaginary = DoubleArray(size)
    val channelPowers = DoubleArray(binCount)
    /**
     * Flattened per channel as channel * binCount + bin. calibrateEdgeTone may overwrite a
     * channel's edge bins after its FFT pass.
     */
    val detectedPowers = DoubleArray(binCount * channels)
    val detectedFrequencies = DoubleArray(binCount * channels)
    /**
     * Two slots per channel: channel * 2 holds the low-edge tone and channel * 2 + 1 the high-edge
     * tone. A power of zero means no tone was fitted.
     */
    val fittedPowers = DoubleArray(channels * 2)
    val fittedFrequencies = DoubleArray(channels * 2)
    val samples = DoubleArray(size)
    val fittedSamples = DoubleArray(size)
    /**
     * Filled only when analyze gets fullyObservedBlock, and read by boundaryTransientChannels.
     */
    val observedAmplitudePowers = DoubleArray(channels)
    val firstHalfPowers = DoubleArray(channels)
    val lastHalfPowers = DoubleArray(channels)
    var analyzedFrames = 0
    var boundaryObservationsAvailable = false
    var invalidSamples = false
    var responseCos = 1.0
    var responseSin = 0.0
    var fittedCosine = 0.0
    var fittedSine = 0.0
    var fittedEnergy = 0.0
    var fittedPower = 0.0
    var edgeBins = 2
    var responseGain = 1.0
    var shortBlockPeakPower = 0.0
    /**
     * Distance in bins of the side kernels in partialHannResponse. A Hann window with period size
     * - 1 puts them size / (size - 1) bins from the centre. analyze resets this value on every
     * call.
     */
    var responseShift = size.toDouble() / (size - 1)

    // Symmetric Hann window over the full FFT frame.
    val window = DoubleArray(size) {
        0.5 - 0.5 * cos(2.0 * PI * it / (size - 1))
    }
    /**
     * Coherent gain of the full window, used for scaling when every slot holds a sample.
     */
    val fullWindowGain = window.sum()
    /**
     * analyze rewrites only the active slots of this window, and only those slots are ever read.
     */
    val partialWindow = DoubleArray(size)
    /**
     * Points at either window or partialWindow, chosen on each analyze call. fitTone and
     * calibrateEdgeTone also read it, so they must run after analyze has chosen.
     */
    var analysisWindow = window
    val reverse = IntArray(size) {
        // Bit-reversed index over log2(size) bits, the permutation an in-place radix-2 FFT needs;
        // with size 512 (9 bits), index 1 maps to 256.
        Integer.reverse(it) ushr (32 - Integer.numberOfTrailingZeros(size))
    }
    /**
     * Twiddle factors e^(-2πik/size). Half a period is enough because the butterflies only use
     * indices k * step below size / 2.
     */
    val cosine = DoubleArray(size / 2) { cos(-2.0 * PI * it / size) }
    val sine = DoubleArray(size / 2) { sin(-2.0 * PI * it / size) }
    /**
     * PCM bytes are decoded in the platform's native byte order.
     */
    val littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN

    init {
        require(sampleRate in 7_000..192_000 && this.channels in 1..2)
    }

    /**
     * Analyses the first frames interleaved frames of bytes, zero-padding them to size and
     * centring them in the FFT frame. fullyObservedBlock turns on the range and half-block
     * statistics. Every output array and flag is rebuilt here.
     */
    fun analyze(frames: Int, fullyObservedBlock: Boolean, bytes: ByteArray) {
        require(frames in 1..size && bytes.size >= frames * frameBytes)
        fittedPowers.fill(0.0)
        invalidSamples = false
        analyzedFrames = frames
        boundaryObservationsAvailable = fullyObservedBlock
        // Centring offset; e.g. 700 frames in a 2048-point FFT start at slot 674, leaving 674
        // zeros on each side.
        val offset = (size - frames) / 2
        val localCenter = (frames - 1).toDouble() / 2.0
        val globalCenter = size.toDouble() / 2.0 - 0.5
        // Gap between the block centre and the FFT frame centre. It is 0 for an even frame count
        // and -0.5 for an odd one (701 frames: 673 + 350 - 1023.5).
        val centerShift = offset + localCenter - globalCenter
        // Blocks of at least hop but fewer than size frames get their own Hann window, centred on
        // the block. Its response is symmetric, so it needs no phase rotation.
        if (frames >= hop && frames < size) {
            // Hann window fitted to the active frames, centred in the FFT frame.
            for (i in 0 until frames) {
                partialWindow[offset + i] = 0.5 - 0.5 * cos(2.0 * PI * i / (frames - 1))
            }
            analysisWindow = partialWindow
            responseShift = size.toDouble() / (frames - 1)
            responseCos = 1.0
            responseSin = 0.0
        } else {
            // Full blocks use the fixed window. Blocks shorter than hop use its centre slice, and
            // the half-slot centre offset becomes a phase applied to the side kernels.
            analysisWindow = window
            responseShift = size.toDouble() / (size - 1)
            val phase = 2.0 * PI * centerShift / (size - 1)
            responseCos = cos(phase)
            responseSin = sin(phase)
        }
        // Main-lobe width in bins, scanned for edge energy. It is 2 for a full block and 4 for hop
        // frames or fewer; 1500 frames in a 2048-point FFT give ceil(4096 / 1500) = 3.
        edgeBins = ceil(size.toDouble() * 2.0 / max(hop, frames)).toInt()
        // Peak response at zero offset. It must come after the response settings above and after
        // analyzedFrames, which partialDirichlet reads.
        responseGain = partialHannResponse(0.0)
        shortBlockPeakPower = 0.0
        // Sums the window over the active slots only, so the scaling matches the number of samples
        // that were windowed.
        val windowSum = if (frames == size) fullWindowGain else fullWindowGain.let {
            var exact = 0.0
            for (i in 0 until frames) exact += analysisWindow[offset + i]
            exact
        }
        // For a windowed sinusoid of amplitude A, the peak bin gives |X| ≈ A·windowSum/2. Scaling
        // by 4/windowSum² therefore turns |X|² into A².
        val spectrumScale = 4.0 / (windowSum * windowSum)

        for (channel in 0 until channels) {
            // Clear the zero padding around the active frames.
            if (frames < size) {
                real.fill(0.0, 0, offset)
                real.fill(0.0, offset + frames, size)
            }
            imaginary.fill(0.0)
            val firstHalfFrames = frames / 2
            var first = Double.POSITIVE_INFINITY
            var last = Double.NEGATIVE_INFINITY
            var mean = 0.0
            var firstSum = 0.0
            var firstEnergy = 0.0
            var lastEnergy = 0.0
            for (frame in 0 until frames) {
                val offsetInFrame = format.bytesPerSample * channel + frame * frameBytes
                val value = when (format) {
                    // Unsigned 8-bit samples centred on 128, giving -1 to 127/128.
                    PcmSampleFormat.PCM_8 -> ((bytes[offsetInFrame].toInt() and 0xff) - 128).toDouble() / 128.0
                    PcmSampleFormat.PCM_16 -> {
                        // Selects the high byte: on little-endian hosts the second byte carries
                        // the sign and upper bits.
                        val i = if (littleEndian) 1 else 0
                        (((bytes[offsetInFrame + 1 - i].toInt() and 0xff) or
                            (bytes[offsetInFrame + i].toInt() shl 8)).toShort()).toDouble() / 32_768.0
                    }
                    PcmSampleFormat.PCM_FLOAT -> {
                        var bits = 0
                        for (i in 0 until 4) {
                            val byte = if (littleEndian) i else 3 - i
                            bits = bits or ((bytes[offsetInFrame + byte].toInt() and 0xff) shl (8 * i))
                        }
                        Float.fromBits(bits).toDouble()
                    }
                }
                // A NaN or infinite sample makes classify return BASELINE. It is replaced with 0
                // so the FFT stays finite.
                if (!value.isFinite()) {
                    invalidSamples = true
                }
                val finiteValue = if (value.isFinite()) value else 0.0
                samples[frame] = finiteValue
                // The split at firstHalfFrames puts the middle sample of an odd-length block in
                // the last half.
                if (boundaryObservationsAvailable) {
                    first = min(first, finiteValue)
                    last = max(last, finiteValue)
                    if (frame < firstHalfFrames) {
                        firstEnergy += finiteValue * finiteValue
                        firstSum += finiteValue
                    } else {
                        lastEnergy += finiteValue * finiteValue
                    }
                }
                mean += finiteValue
            }
            if (boundaryObservationsAvailable) {
                // Half the peak-to-peak range, squared; e.g. a min of -0.2 and a max of 0.4 give
                // 0.3² = 0.09.
                val amplitude = (last - first) / 2.0
                observedAmplitudePowers[channel] = amplitude * amplitude
                val lastSum = mean - firstSum
                val lastFrames = frames - firstHalfFrames
                val chunkMean = mean / frames
                // Mean square deviation of each half from the whole-block mean, computed as E[x²]
                // − 2·m·E[x] + m² and clamped at 0 against rounding. A half of constant 0.5 with
                // block mean 0.25 gives 0.25 − 0.25 + 0.0625 = 0.0625. A one-frame block has an
                // empty first half, reported as 0.
                firstHalfPowers[channel] = if (firstHalfFrames == 0) {
                    0.0
                } else {
                    (firstEnergy / firstHalfFrames - 2.0 * chunkMean * firstSum / firstHalfFrames +
                        chunkMean * chunkMean).coerceAtLeast(0.0)
                }
                lastHalfPowers[channel] = (lastEnergy / lastFrames - 2.0 * chunkMean * lastSum / lastFrames +
                    chunkMean * chunkMean).coerceAtLeast(0.0)
            }
            // Removing the plain mean before windowing keeps DC leakage out of the low bins.
            mean /= frames
            for (i in 0 until frames) {
                real[offset + i] = (samples[i] - mean) * analysisWindow[offset + i]
            }

            // Swapping only when j > i swaps each pair exactly once. imaginary is all zero, so it
            // needs no reordering.
            for (i in real.indices) {
                val j = reverse[i]
                if (j > i) {
                    real[i] = real[j].also { real[j] = real[i] }
                }
            }
            // In these radix-2 butterflies, span doubles from 2 to size and k * step selects
            // e^(-2πik/span). When the loop ends, real and imaginary hold the DFT of the windowed
            // block.
            var span = 2
            while (span <= size) {
                val half = span / 2
                val step = size / span
                var start = 0
                while (start < size) {
                    for (k in 0 until half) {
                        val low = start + k
                        val high = low + half
                        val table = k * step
                        val tr = cosine[table] * real[high] - sine[table] * imaginary[high]
                        val ti = sine[table] * real[high] + cosine[table] * imaginary[high]
                        real[high] = real[low] - tr
                        imaginary[high] = imaginary[low] - ti
                        real[low] += tr
                        imaginary[low] += ti
                    }
                    start += span
                }
                span *= 2
            }
            for (bin in 0 until binCount) {
                // The DC and Nyquist bins have no mirrored partner, so their power is quartered; a
                // constant A reads A² rather than 4A².
                val scale = if (bin == 0 || bin == binCount - 1) spectrumScale * 0.25 else spectrumScale
                channelPowers[bin] = (real[bin] * real[bin] + imaginary[bin] * imaginary[bin]) * scale
            }
            for (bin in 0 until binCount) {
                var power = channelPowers[bin]
                var frequency = bin.toDouble() * sampleRate / size
                // Peaks are refined only in blocks of at least hop frames, and only at local
                // maxima with two bins of room on each side.
                if (frames >= hop && bin in 2..(binCount - 3) && power > 0.0 &&
                    power >= channelPowers[bin - 1] && power >= channelPowers[bin + 1]
                ) {
                    val sqrtLeft = sqrt(channelPowers[bin - 1])
                    val sqrtCenter = sqrt(power)
                    val sqrtRight = sqrt(channelPowers[bin + 1])
                    // Full blocks use a closed form on the square-root magnitudes. Equal
                    // neighbours give 0. A right neighbour equal to the centre with a zero left
                    // neighbour gives 2/3, clamped to 0.5.
                    val delta = if (frames == size) {
                        ((sqrtRight - sqrtLeft) * 2.0 / (2.0 * sqrtCenter + sqrtLeft + sqrtRight))
                            .coerceIn(-0.5, 0.5)
                    } else {
                        // Shorter blocks bisect for the offset d where sqrtLeft·R(1−d) equals
                        // sqrtRight·R(1+d), R being the window response. Sixteen halvings narrow d
                        // to 1/65536 bin.
                        var lower = -0.5
                        var upper = 0.5
                        repeat(16) {
                            val middle = (lower + upper) / 2.0
                            val leftResponse = sqrtLeft * partialHannResponse(1.0 - middle)
                            val rightResponse = sqrtRight * partialHannResponse(1.0 + middle)
                            if (rightResponse > leftResponse) lower = middle else upper = middle
                        }
                        (lower + upper) / 2.0
                    }
                    val denominator = PI * abs(delta)
                    // Divides out the window's loss at the fractional offset. For a full block at
                    // delta 0.5 the factor is sin(π/2)/(π/2 · 0.75) ≈ 0.849, which raises the
                    // power by about 1.39.
                    val magnitude = if (frames < size) {
                        // Amplitude response of the active partial window at the
                        // fractional bin offset, relative to its peak.
                        partialHannResponse(delta) / responseGain
                    } else if (abs(delta) < 1e-8) {
                        1.0
                    } else {
                        sin(denominator) / (denominator * (1.0 - delta * delta))
                    }
                    power /= magnitude * magnitude
                    frequency = (bin.toDouble() + delta) * sampleRate.toDouble() / size
                    // Tolerance of one bin width over size - 1, about 0.011 Hz at 48000 Hz with
                    // size 2048. Refined peaks that overshoot 20 Hz or 20 kHz by no more than this
                    // are snapped to the limit, so classify still checks them.
                    val candidate = sampleRate.toDouble() / size / (size - 1)
                    if (frequency > 20_000.0 && frequency - 20_000.0 <= candidate) {
                        frequency = 20_000.0
                    }
                    if (frequency < 20.0 && 20.0 - frequency <= candidate) {
                        frequency = 20.0
                    }
                }
                val index = channel * binCount + bin
                detectedPowers[index] = power
                detectedFrequencies[index] = frequency
            }
            // Short blocks skip edge-tone fitting and only record the largest squared sample.
            // shortBlockPeakPower is not reset per channel, so it covers all channels.
            if (frames < hop) {
                for (frame in 0 until frames) {
                    val value = samples[frame]
                    shortBlockPeakPower = maxOf(shortBlockPeakPower, value * value)
                }
                continue
            }
            var firstEdge = 0.0
            var lastEdge = 0.0
            // Largest power in the edgeBins bins beside DC and beside Nyquist, not counting those
            // two bins.
            for (bin in 1..edgeBins) {
                firstEdge = max(firstEdge, channelPowers[bin])
                lastEdge = max(lastEdge, channelPowers[binCount - bin])
            }
            // Edge energy is flagged when it exceeds the first bin past the edge region. The high
            // edge is checked only when Nyquist is at most 20 kHz, e.g. at 32000 Hz but not at
            // 44100 Hz.
            val lowDc = firstEdge > channelPowers[edgeBins + 1]
            val highDc = sampleRate / 2 <= 20_000 &&
                lastEdge > channelPowers[binCount - 1 - edgeBins]
            if (!lowDc && !highDc) continue
            // Computes the window-weighted mean, the residual energy Σw·e² and the weighted
            // residual sum Σw·e, which the weighted mean keeps near zero. fitTone uses these to
            // project out the constant.
            val windowedMean = (0 until frames).sumOf { analysisWindow[offset + it] * samples[it] } / windowSum
            var energy = 0.0
            var basisEnergy = 0.0
            for (i in 0 until frames) {
                val error = samples[i] - windowedMean
                val basis = analysisWindow[offset + i] * error
                energy += error * basis
                basisEnergy += basis
            }
            // A constant residual has no recoverable sinusoid.
            if (energy <= 1e-24) continue
            // A dominant low-edge tone has already zeroed the channel's bins, so the high edge is
            // not fitted.
            if (lowDc && calibrateEdgeTone(channel, frames, windowedMean, energy, windowSum, basisEnergy, true)) continue
            if (highDc) calibrateEdgeTone(channel, frames, windowedMean, energy, windowSum, basisEnergy, false)
        }
    }

    /**
     * Sets bit channel of the mask when that channel's half peak-to-peak power exceeds
     * thresholdPower and the requested boundary half has over 16 times the variance of the other
     * half. A hit on only the second stereo channel gives 2. Returns 0 unless the last analyze
     * call had fullyObservedBlock and at least two frames.
     */
    fun boundaryTransientChannels(firstBoundary: Boolean, thresholdPower: Double): Int {
        if (!boundaryObservationsAvailable || analyzedFrames < 2) return 0
        var mask = 0
        for (channel in 0 until channels) {
            val boundary = if (firstBoundary) firstHalfPowers[channel] else lastHalfPowers[channel]
            val interior = if (firstBoundary) lastHalfPowers[channel] else firstHalfPowers[channel]
            if (observedAmplitudePowers[channel] > thresholdPower && boundary > interior * 16.0) {
                mask = mask or (1 shl channel)
            }
        }
        return mask
    }

    /**
     * Finds the single tone that best explains the edge residual and records its power and
     * frequency in the fitted slot. It then patches detectedPowers and returns true when the tone
     * holds almost all of the residual energy.
     */
    fun calibrateEdgeTone(
        channel: Int,
        frames: Int,
        mean: Double,
        energy: Double,
        windowSum: Double,
        basisEnergy: Double,
        lowEdge: Boolean
    ): Boolean {
        val binHz = sampleRate.toDouble() / size
        // The low edge searches from 0.1 Hz up to edgeBins + 1 bins. The high edge searches from
        // that far below Nyquist to just under it.
        var lower = if (lowEdge) 0.1 else sampleRate.toDouble() / 2.0 - (edgeBins + 1) * binHz
        val range = (if (lowEdge) {
            (edgeBins + 1) * binHz
        } else {
            sampleRate.toDouble() / 2.0 - 1e-5
        }) - lower
        // Coarse grid at half-bin spacing. At 48000 Hz with size 2048 and 2 edge bins, the low
        // range is 70.21 Hz, giving ceil(70.21 / 11.72) = 6 steps and 7 fits.
        val initialSteps = max(1, ceil(range / (binHz / 2.0)).toInt())
        var seed = 0
        var seedEnergy = -1.0
        for (i in 0..initialSteps) {
            fitTone(lower + range * i / initialSteps, frames, mean, windowSum, basisEnergy)
            if (fittedEnergy > seedEnergy) {
                seedEnergy = fittedEnergy
                seed = i
            }
        }
        // Brackets the best grid point by one step on each side, clipped at the ends of the range.
        var upper = lower + range * min(initialSteps, seed + 1) / initialSteps
        lower += range * max(0, seed - 1) / initialSteps

        // Golden-section search around the best grid point.
        val inverseSqrt5 = 0.6180339887498949
        // Golden-section search for the maximum of fittedEnergy, shrinking the bracket by 0.618
        // per step. Each step reuses one earlier fit with its cached power and coefficients, so it
        // needs one fitTone call. After 32 steps the bracket is about 2e-7 of its starting width.
        var left = upper - inverseSqrt5 * (upper - lower)
        var right = lower + inverseSqrt5 * (upper - lower)
        fitTone(left, frames, mean, windowSum, basisEnergy)
        var leftEnergy = fittedEnergy
        var leftPower = fittedPower
        var leftCos = fittedCosine
        var leftSin = fittedSine
        fitTone(right, frames, mean, windowSum, basisEnergy)
        var rightEnergy = fittedEnergy
        var rightPower = fittedPower
        var rightCos = fittedCosine
        var rightSin = fittedSine
        repeat(32) {
            if (leftEnergy > rightEnergy) {
                upper = right
                right = left
                rightEnergy = leftEnergy
                rightPower = leftPower
                rightCos = leftCos
                rightSin = leftSin
                left = upper - inverseSqrt5 * (upper - lower)
                fitTone(left, frames, mean, windowSum, basisEnergy)
                leftEnergy = fittedEnergy
                leftPower = fittedPower
                leftCos = fittedCosine
                leftSin = fittedSine
            } else {
                lower = left
                left = right
                leftEnergy = rightEnergy
                leftPower = rightPower
                leftCos = rightCos
                leftSin = rightSin
                right = lower + inverseSqrt5 * (upper - lower)
                fitTone(right, frames, mean, windowSum, basisEnergy)
                rightEnergy = fittedEnergy
                rightPower = fittedPower
                rightCos = fittedCosine
                rightSin = fittedSine
            }
        }
        var tonePower = leftPower
        var frequency = left
        var cosine = leftCos
        var sine = leftSin
        if (!(leftEnergy > rightEnergy)) {
            tonePower = rightPower
            frequency = right
            cosine = rightCos
            sine = rightSin
        }
        val bestEnergy = max(leftEnergy, rightEnergy)
        // The comparison with MAX_VALUE is false for NaN and infinity, so a non-finite power
        // rejects the fit.
        if (bestEnergy <= 0.0 || !(abs(tonePower) <= Double.MAX_VALUE)) return false
        if (lowEdge && frequency < 20.0) {
            // Prefer 20 Hz when its fit is within the residual allowance of the best fit.
            fitTone(20.0, frames, mean, windowSum, basisEnergy)
            // The allowance is nine times the unexplained energy per remaining degree of freedom.
            // Energy 1.0, best 0.99 and 1024 frames give 0.09 / 1021 ≈ 8.8e-5. frames is at least
            // hop here, so frames - 3 is positive.
            val allowedEnergy = ((max(energy - bestEnergy, 0.0) * 9.0) / (frames - 3))
            if (bestEnergy - fittedEnergy <= allowedEnergy) {
                tonePower = fittedPower
                cosine = fittedCosine; sine = fittedSine
                frequency = 20.0
            }
        }
        if (!lowEdge) {
            // Close to Nyquist, take the larger of the current and the rotated
            // cosine projection as the tone power.
            val margin = (PI - 2.0 * PI * frequency / sampleRate) * (frames - 1)
            if (margin < PI) {
                val phase = atan2(sine, cosine)
                if (ceil(phase / PI) * PI - phase > margin) {
                    val adjustedCosine = cos(margin) * cosine - sin(margin) * sine
                    tonePower = max(cosine * cosine, adjustedCosine * adjustedCosine)
                }
            }
        }
        val reportedFrequency = if (abs(frequency - 20.0) < 1e-4) 20.0 else frequency
        // The tone is dominant when it explains all but 1e-10 of the residual energy.
        val dominantTone = bestEnergy >= 0.9999999999 * energy
        if (!dominantTone) {
            // Subtract the fitted tone from the edge bins and recompute their powers.
            val firstBin = if (lowEdge) 1 else binCount - 1 - edgeBins
            val lastBin = if (lowEdge) edgeBins else binCount - 1
            val angle = 2.0 * PI * frequency / sampleRate
            val chunkCos = cos(angle)
            val chunkSin = sin(angle)
            // Dirichlet sum over the block. With the midpoint phase it yields the plain mean of
            // the fitted tone, which is removed to match the mean removal before the FFT.
            val kernel = sin(frames.toDouble() * angle / 2.0) / sin(angle / 2.0)
            var phase = (frames - 1) * angle / 2.0
            val envelope = kernel * (cosine * cos(phase) + sine * sin(phase)) / frames
            var fitCosine = 1.0
            var fitSine = 0.0
            val start = (size - frames) / 2
            var fitSum = 0.0
            // Rebuilds the windowed fitted tone with a rotation recurrence instead of calling cos
            // and sin for each sample.
            for (i in 0 until frames) {
                val sample = fitCosine * cosine + fitSine * sine - envelope
                val weighted = analysisWindow[start + i] * sample
                fittedSamples[i] = weighted
                fitSum += analysisWindow[start + i]
                val nextCos = fitCosine * chunkCos - fitSine * chunkSin
                fitSine = fitCosine * chunkSin + fitSine * chunkCos
                fitCosine = nextCos
            }
            // fitSum equals the active window sum, so this scaling matches spectrumScale.
            val fitGain = 4.0 / (fitSum * fitSum)
            // Takes a direct DFT of the fitted tone at each edge bin, starting at phase angle *
            // start because the samples sit at slots start + i. The result is subtracted from the
            // spectrum and the bin is reported at its centre. The low range starts at bin 1, so
            // only the Nyquist bin is quartered.
            for (bin in firstBin..lastBin) {
                val angle = -2.0 * PI * bin / size
                val binCos = cos(angle)
                val binSin = sin(angle)
                phase = angle * start
                var rotCos = cos(phase)
                var rotSin = sin(phase)
                var subtractReal = 0.0
                var subtractImaginary = 0.0
                for (i in 0 until frames) {
                    val value = fittedSamples[i]
                    subtractReal += value * rotCos
                    subtractImaginary += value * rotSin
                    val nextCos = rotCos * binCos - rotSin * binSin
                    rotSin = rotCos * binSin + rotSin * binCos
                    rotCos = nextCos
                }
                real[bin] -= subtractReal
                imaginary[bin] -= subtractImaginary
                val scale = if (bin == binCount - 1) fitGain * 0.25 else fitGain
                val index = channel * binCount + bin
                detectedPowers[index] = (real[bin] * real[bin] + imaginary[bin] * imaginary[bin]) * scale
                detectedFrequencies[index] = bin * sampleRate.toDouble() / size
            }
        } else {
            // With a dominant tone, every non-DC bin of the channel is zeroed and both fitted
            // slots are cleared before this edge's slot is set.
            val base = channel * 2
            fittedPowers.fill(0.0, base, base + 2)
            for (bin in 1 until binCount) detectedPowers[channel * binCount + bin] = 0.0
        }
        val fittedIndex = channel * 2 + if (lowEdge) 0 else 1
        fittedPowers[fittedIndex] = tonePower
        fittedFrequencies[fittedIndex] = reportedFrequency
        return dominantTone
    }

    /**
     * Returns BASELINE as soon as any in-band bin or fitted tone exceeds its target. Returns
     * CONTINUATION when none does but one exceeds target × softFactor with softFactor below 1, and
     * QUIET otherwise. Targets are linear powers, 10^(dB/10) when taken from config.
     */
    fun classify(thresholds: DoubleArray, config: SilenceGateConfig?, softFactor: Double): SilenceGateDecision {
        if (invalidSamples) return SilenceGateDecision.BASELINE
        // True only when config is present and every point has the same dB.
        val constantTarget = config?.points?.let { p -> p.all { it.db == p[0].db } } == true
        if (config != null && analyzedFrames < hop) {
            // Short blocks compare the peak sample power with the lowest point's power; −60 dB,
            // for example, gives 1e-6.
            val shortBlockTarget = 10.0.pow((config.points.minOf { it.db } / 10.0))
            if (shortBlockPeakPower > shortBlockTarget) return SilenceGateDecision.BASELINE
        }
        var hasContinuationSignal = false
        for (channel in 0 until channels) {
            for (bin in 1 until binCount) {
                val index = channel * binCount + bin
                val frequency = detectedFrequencies[index]
                if (frequency !in 20.0..20_000.0) continue
                // thresholds[bin] applies when there is no config, when the curve is constant and
                // the stored value is finite, or when the frequency still sits at the bin centre.
                // A peak moved by interpolation gets the curve at its refined frequency.
                val targetPower = if (config == null || (constantTarget && abs(thresholds[bin]) <= Double.MAX_VALUE) ||
                    frequency == bin.toDouble() * sampleRate / size) thresholds[bin]
                else 10.0.pow(config.threshold(frequency) / 10.0)
                if (detectedPowers[index] > targetPower) return SilenceGateDecision.BASELINE
                if (!hasContinuationSignal && softFactor < 1.0 && detectedPowers[index] > targetPower * softFactor) {
                    hasContinuationSignal = true
                }
            }
        }
        for (index in fittedPowers.indices) {
            val frequency = fittedFrequencies[index]
            if (fittedPowers[index] <= 0.0 || frequency !in 20.0..20_000.0) continue
            // Nearest bin for the fallback threshold; 20 Hz at 48000 Hz with size 2048 gives
            // 0.853, which rounds to 1.
            val bin = (size * frequency / sampleRate).roundToInt().coerceIn(1, binCount - 1)
            val targetPower = config?.let { 10.0.pow(it.threshold(frequency) / 10.0) } ?: thresholds[bin]
            if (fittedPowers[index] > targetPower) return SilenceGateDecision.BASELINE
            if (!hasContinuationSignal && softFactor < 1.0 && fittedPowers[index] > targetPower * softFactor) {
                hasContinuationSignal = true
            }
        }
        return if (hasContinuationSignal) SilenceGateDecision.CONTINUATION else SilenceGateDecision.QUIET
    }

    // Weighted least-squares fit of a cosine/sine pair at the given frequency,
    // with the window-weighted mean projected out.
    fun fitTone(frequency: Double, frames: Int, mean: Double, windowSum: Double, basisEnergy: Double) {
        val angle = 2.0 * PI * frequency / sampleRate
        val chunkCos = cos(angle)
        val chunkSin = sin(angle)
        var fitCosine = 1.0
        var fitSine = 0.0
        // Accumulates the window-weighted Gram terms and weighted sums of the cosine and sine
        // bases, plus their correlation with the centred samples. Callers read fittedCosine,
        // fittedSine, fittedPower and fittedEnergy immediately after each call.
        var cc = 0.0
        var ss = 0.0
        var cs = 0.0
        var basisCos = 0.0
        var basisSin = 0.0
        val start = (size - frames) / 2
        var projectionCos = 0.0
        var projectionSin = 0.0
        for (i in 0 until frames) {
            val weight = analysisWindow[start + i]
            val centered = samples[i] - mean
            val basis = weight * fitCosine
            cc += basis * fitCosine
            val nextBasis = weight * fitSine
            ss += nextBasis * fitSine
            cs += basis * fitSine
            basisCos += basis
            basisSin += nextBasis
            val weighted = weight * centered
            projectionCos += weighted * fitCosine
            projectionSin += weighted * fitSine
            val nextCos = fitCosine * chunkCos - fitSine * chunkSin
            fitSine = fitCosine * chunkSin + fitSine * chunkCos
            fitCosine = nextCos
        }
        // Subtracting each product with a weighted sum over windowSum projects the constant out of
        // the normal equations.
        val uncertainty = cc - basisCos * basisCos / windowSum
        val sineUncertainty = ss - basisSin * basisSin / windowSum
        val crossUncertainty = cs - basisCos * basisSin / windowSum
        val projectionCosUncertainty = projectionCos - basisCos * basisEnergy / windowSum
        val projectionSinUncertainty = projectionSin - basisEnergy * basisSin / windowSum
        // Solves the 2×2 system by Cramer's rule. The ratio of determinant to trace squared does
        // not depend on scale, and a ratio at or below 1e-12 or non-finite zeroes every output.
        val determinant = uncertainty * sineUncertainty - crossUncertainty * crossUncertainty
        val trace = uncertainty + sineUncertainty
        val conditioning = determinant / (trace * trace)
        if (abs(conditioning) <= Double.MAX_VALUE && !(conditioning <= 1e-12)) {
            val cosineRegression = (sineUncertainty * projectionCosUncertainty -
                projectionSinUncertainty * crossUncertainty) / determinant
            val sineRegression = (uncertainty * projectionSinUncertainty -
                crossUncertainty * projectionCosUncertainty) / determinant
            fittedCosine = cosineRegression
            fittedSine = sineRegression
            fittedPower = sineRegression * sineRegression + cosineRegression * cosineRegression
            // Energy explained by the fit, which calibrateEdgeTone maximises.
            fittedEnergy = sineRegression * projectionSinUncertainty +
                cosineRegression * projectionCosUncertainty
            return
        }
        fittedEnergy = 0.0
        fittedPower = 0.0
        fittedCosine = 0.0
        fittedSine = 0.0
    }

    /**
     * Dirichlet kernel for analyzedFrames samples at an offset of bin bins, returning its limit
     * analyzedFrames at zero. It relies on analyzedFrames being set by analyze.
     */
    fun partialDirichlet(bin: Double): Double {
        if (abs(bin) < 1e-8) return analyzedFrames.toDouble()
        return sin(analyzedFrames * PI * bin / size) / sin(bin * PI / size)
    }

    /**
     * Models a Hann window as a centre kernel weighted 0.5 plus kernels at ±responseShift weighted
     * 0.25, rotated by the centring phase, and returns the magnitude. With the fitted partial
     * window, responseSin is 0, so the imaginary part vanishes.
     */
    fun partialHannResponse(bin: Double): Double {
        val left = partialDirichlet(bin - responseShift)
        val center = partialDirichlet(bin)
        val right = partialDirichlet(bin + responseShift)
        val real = 0.25 * (left + right) * responseCos + 0.5 * center
        val imaginary = 0.25 * (left - right) * responseSin
        return sqrt(real * real + imaginary * imaginary)
    }

}
