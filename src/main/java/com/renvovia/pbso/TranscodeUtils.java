/*
 * Shrinks a video whose frame is wider or taller than 640 pixels by re-encoding it with the m4m
 * MediaComposer into H.264 video and AAC audio, written to a temporary file in the app cache. The
 * constructor reads the source's duration, formats and frame size. startTranscode then computes
 * the output size, creates the target file and starts the composer. It blocks until the progress
 * listener reports done, stop or error. Clips over a minute keep only their first 60 seconds, and
 * each instance serves one transcode, since its latch counts down once.
 */
package com.renvovia.pbso;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.m4m.AudioFormat;
import org.m4m.IProgressListener;
import org.m4m.MediaComposer;
import org.m4m.MediaFile;
import org.m4m.MediaFileInfo;
import org.m4m.VideoFormat;
import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;
import org.m4m.domain.Pair;

public class TranscodeUtils {
    private static final String TAG = TranscodeUtils.class.getSimpleName();

    private String dstMediaPath = null;
    private MediaFileInfo mediaFileInfo = null;
    private long duration = 0;
    private AudioFormat audioFormat = null;
    private VideoFormat videoFormat = null;
    /**
     * These stay 0 when the source has no readable video format, so needTranscode then returns
     * false.
     */
    private int videoWidthIn;
    private int videoHeightIn;
    private int videoWidthOut;
    private int videoHeightOut;

    private final Context applicationContext;
    private final String mediaUri;
    private AndroidMediaObjectFactory factory;
    private MediaComposer mediaComposer;
    private File resultFile;
    private final String fileName;


    final private String videoMimeType = "video/avc";
    final private int videoBitRateInKBytes = 5000;
    final private int videoFrameRate = 30;
    final private int videoIFrameInterval = 1;

    final private String audioMimeType = "audio/mp4a-latm";
    final private int audioBitRate = 96*1024;

    public TranscodeUtils(Context context, String fileName, String srcUri) {
        this.fileName = fileName;
        mediaUri = srcUri;
        applicationContext = context;

        getFileInfo();
    }

    // The composer works on its own thread; startTranscode waits here for its end.
    private final CountDownLatch transcodeEnded = new CountDownLatch(1);
    /**
     * Written on the composer's thread and read after await returns.
     */
    private volatile boolean transcodeFailed = false;

    /**
     * Only done, stop and error matter here; each releases the latch so startTranscode stops
     * waiting, and stop and error also mark the run as failed.
     */
    private final IProgressListener progressListener = new IProgressListener() {
        @Override
        public void onMediaStart() {}

        @Override
        public void onMediaProgress(float progress) {}

        @Override
        public void onMediaDone() {
            transcodeEnded.countDown();
        }

        @Override
        public void onMediaPause() {}

        @Override
        public void onMediaStop() {
            transcodeFailed = true;
            transcodeEnded.countDown();
        }

        @Override
        public void onError(Exception exception) {
            Log.e(TAG, "Exception occurred while transcoding", exception);
            transcodeFailed = true;
            transcodeEnded.countDown();
        }
    };

    /**
     * Any exception leaves the remaining fields at their defaults; a missing video format leaves
     * the input size at 0 so no transcode happens.
     */
    private void getFileInfo() {
        try {
            mediaFileInfo = new MediaFileInfo(new AndroidMediaObjectFactory(applicationContext));
            mediaFileInfo.setFileName(mediaUri);
            duration = mediaFileInfo.getDurationInMicroSec();

            audioFormat = (AudioFormat) mediaFileInfo.getAudioFormat();
            if (audioFormat == null) {
                Log.d(TAG, "Audio format info unavailable");
            }

            videoFormat = (VideoFormat) mediaFileInfo.getVideoFormat();
            if (videoFormat == null) {
                Log.d(TAG, "Video format info unavailable");
            } else {
                videoWidthIn = videoFormat.getVideoFrameSize().width();
                videoHeightIn = videoFormat.getVideoFrameSize().height();
            }
        } catch (Exception t) {
            Log.e(TAG, "Exception while getting file info", t);
        }
    }

    private void configureVideoEncoder(MediaComposer mediaComposer, int videoWidthOut, int videoHeightOut) {
        VideoFormatAndroid videoFormat = new VideoFormatAndroid(videoMimeType, videoWidthOut, videoHeightOut);

        videoFormat.setVideoBitRateInKBytes(videoBitRateInKBytes);
        videoFormat.setVideoFrameRate(videoFrameRate);
        videoFormat.setVideoIFrameInterval(videoIFrameInterval);

        mediaComposer.setTargetVideoFormat(videoFormat);
    }

    /**
     * Keeps the source's sample rate and channel count; with no source audio format this throws,
     * and startTranscode catches it and deletes the target file.
     */
    private void configureAudioEncoder(MediaComposer mediaComposer) {
        AudioFormatAndroid aFormat = new AudioFormatAndroid(audioMimeType, audioFormat.getAudioSampleRateInHz(),audioFormat.getAudioChannelCount());

        aFormat.setAudioBitrateInBytes(audioBitRate);

        aFormat.setAudioProfile(2);
        mediaComposer.setTargetAudioFormat(aFormat);
    }

    private void setTranscodeParameters(MediaComposer mediaComposer) throws IOException {
        mediaComposer.addSourceFile(mediaUri);
        mediaComposer.setTargetFile(dstMediaPath);

        configureVideoEncoder(mediaComposer, videoWidthOut, videoHeightOut);
        configureAudioEncoder(mediaComposer);

        // Clips longer than a minute are cut to their first 60 seconds
        if (TimeUnit.MICROSECONDS.toSeconds(duration) > 60) {
            MediaFile targetFileInfo = (MediaFile) mediaComposer.getSourceFiles().get(0);
            targetFileInfo.addSegment(new Pair<>(0L, TimeUnit.SECONDS.toMicros(60)));
        }
    }

    private void transcode() throws Exception {
        factory = new AndroidMediaObjectFactory(applicationContext);
        mediaComposer = new MediaComposer(factory, progressListener);

        setTranscodeParameters(mediaComposer);

        mediaComposer.start();
    }

    // Scales the longer side down to 640 keeping the aspect ratio
    private boolean needTranscode() {
        // 1920x1080 becomes 640x360 and 1080x1920 becomes 360x640; a square 1000x1000 takes the
        // else branch and becomes 640x640; a 640x480 source returns false and no file is made.
        if ((videoWidthIn > 640)
                || (videoHeightIn > 640)) {
            if (videoWidthIn > videoHeightIn) {
                videoWidthOut = 640;
                videoHeightOut = (int) ((float) videoHeightIn / videoWidthIn * videoWidthOut);
            } else {
                videoHeightOut = 640;
                videoWidthOut = (int) ((float) videoWidthIn / videoHeightIn * videoHeightOut);
            }

            return true;
        }
        return false;
    }

    /**
     * Returns true only when a smaller copy was written, and false both when the source is small
     * enough and on any failure, so getResultFile is meaningful only after true.
     */
    public boolean startTranscode() {
        boolean resultOK = false;
        if(!needTranscode()) {
            return false;
        }

        try {
            // Splits the name at its last dot, so "clip.mov" gives prefix "clip" and suffix
            // ".mov"; "a.mp4" has its dot at index 1, so its prefix is padded to "a___".
            int lastDotIndex = fileName.lastIndexOf('.');
            if(lastDotIndex < 0) {
                lastDotIndex = fileName.length() - 1;
            }
            // createTempFile takes no prefix shorter than three characters.
            resultFile = File.createTempFile(fileName.substring(0, lastDotIndex) + (lastDotIndex < 3 ? "___" : ""),
                    fileName.substring(lastDotIndex),
                    applicationContext.getCacheDir());
            dstMediaPath = resultFile.getPath();
        } catch (IOException e) {
            Log.e(TAG, "Exception while creating file", e);
            return resultOK;
        }

        try {
            transcode();
            // Blocks the calling thread, with no timeout, until the listener releases the latch.
            transcodeEnded.await();
            if (transcodeFailed) {
                throw new IOException("Transcoding did not finish");
            }
            resultOK = true;
        } catch (Throwable exception) {
            Log.e(TAG, "Exception while transcoding video", exception);
            resultFile.delete();
        }

        return resultOK;
    }

    public File getResultFile() {
        return resultFile;
    }
}
