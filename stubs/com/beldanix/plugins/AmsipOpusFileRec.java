/*
 * Stand-in for the outside SIP/media SDK (not available): the recording hook its audio engine calls
 * (preprocess, then process for each block, postprocess, uninit).
 */
package com.beldanix.plugins;

public interface AmsipOpusFileRec {
    int preprocess(int channelCount, int sampleRate, int bitrate, int expectedSamplingRate, int autostarted);

    int process(byte[] samples, int step, int nbBytes, int nbChannels, int nbBitsPerSample, int samplingRate, int nbSamples);

    int postprocess();

    int uninit();
}
