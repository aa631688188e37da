// A plain stand-in for Intel Media for Mobile's MediaFileInfo (the real library is not served):
// reads duration, frame size and audio sample rate with MediaMetadataRetriever. The channel count
// is not available there and reads as 0.
package org.m4m;

import android.media.MediaMetadataRetriever;

import org.m4m.android.AndroidMediaObjectFactory;

import java.io.IOException;

public class MediaFileInfo {

    private long durationInMicroSec;
    private AudioFormat audioFormat;
    private VideoFormat videoFormat;

    public MediaFileInfo(AndroidMediaObjectFactory factory) {
    }

    /**
     * A video format exists when the frame width is known, an audio format when has-audio is "yes".
     */
    public void setFileName(String fileName) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fileName);
            durationInMicroSec = 1000L * parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (width != null) {
                videoFormat = new VideoFormat(parse(width),
                        parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            }
            if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                audioFormat = new AudioFormat(parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE)), 0);
            }
        } finally {
            retriever.release();
        }
    }

    private static int parse(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    public long getDurationInMicroSec() {
        return durationInMicroSec;
    }

    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    public VideoFormat getVideoFormat() {
        return videoFormat;
    }
}
