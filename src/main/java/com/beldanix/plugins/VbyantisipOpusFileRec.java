/*
 * Answers the recorder callbacks without doing any work. process logs the step it receives and
 * uninit logs that recording ended. Every method returns 0 and leaves the samples untouched.
 */
package com.beldanix.plugins;

import com.beldanix.amsip.AmsipLog;

public class VbyantisipOpusFileRec implements AmsipOpusFileRec{

    private final String mTag = "VbyantisipOpusFileRec";

    @Override
    public int process(byte[] samples, int step, int nbBytes, int nbChannels, int nbBitsPerSample, int samplingRate, int nbSamples) {
        AmsipLog.d(mTag, "process: "+step);
        return 0;
    }

    @Override
    public int uninit() {
        AmsipLog.d(mTag, "recording is terminated");
        return 0;
    }

    @Override
    public int postprocess() {
        return 0;
    }

    @Override
    public int preprocess(int channelCount, int sampleRate, int bitrate, int expectedSamplingRate, int autostarted) {
        return 0;
    }
}
