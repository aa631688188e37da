// A plain stand-in for Intel Media for Mobile's AudioFormat (the real library is not served).
package org.m4m;

public class AudioFormat {

    private final int sampleRate;
    private final int channelCount;

    public AudioFormat(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public int getAudioSampleRateInHz() {
        return sampleRate;
    }

    public int getAudioChannelCount() {
        return channelCount;
    }
}
