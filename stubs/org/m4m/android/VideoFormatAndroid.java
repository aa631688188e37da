// A plain stand-in for Intel Media for Mobile's VideoFormatAndroid (the real library is not served):
// the stand-in composer does not encode, so the settings are not kept.
package org.m4m.android;

import org.m4m.VideoFormat;

public class VideoFormatAndroid extends VideoFormat {

    public VideoFormatAndroid(String mimeType, int width, int height) {
        super(width, height);
    }

    public void setVideoBitRateInKBytes(int bitRate) {
    }

    public void setVideoFrameRate(int frameRate) {
    }

    public void setVideoIFrameInterval(int interval) {
    }
}
