/*
 * Random access to one float sample by frame index and channel.
 */
package app.garravan.reverb;

public interface PcmFrameSamples {
    float sample(int frame, int channel);
}
