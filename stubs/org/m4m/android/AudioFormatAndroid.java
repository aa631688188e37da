// A plain stand-in for Intel Media for Mobile's AudioFormatAndroid (the real library is not served):
// the stand-in composer does not encode, so the settings are not kept.
package org.m4m.android;

import org.m4m.AudioFormat;

public class AudioFormatAndroid extends AudioFormat {

    public AudioFormatAndroid(String mimeType, int sampleRate, int channelCount) {
        super(sampleRate, channelCount);
    }

    public void setAudioBitrateInBytes(int bitRate) {
    }

    public void setAudioProfile(int profile) {
    }
}
