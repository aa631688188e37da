// A plain stand-in for Intel Media for Mobile's VideoFormat (the real library is not served).
package org.m4m;

public class VideoFormat {

    private final Resolution frameSize;

    public VideoFormat(int width, int height) {
        frameSize = new Resolution(width, height);
    }

    public Resolution getVideoFrameSize() {
        return frameSize;
    }

    public static class Resolution {
        private final int width;
        private final int height;

        Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }
    }
}
