package com.renvovia.pbso;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrimVideoUtils {

    /**
     * Writes the part of the MP4 or 3GP file src between startMs and endMs to dst. The start
     * moves back to the last sync sample (key frame) at or before it, so the result can be
     * decoded from its first frame; all tracks are cut at the same times.
     */
    public static void startTrim(File src, File dst, long startMs, long endMs) throws IOException {
        Movie movie = MovieCreator.build(src.getAbsolutePath());
        List<Track> tracks = movie.getTracks();
        movie.setTracks(new ArrayList<Track>());

        double startTime = startMs / 1000.0;
        double endTime = endMs / 1000.0;
        for (Track track : tracks) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                startTime = correctTimeToSyncSample(track, startTime);
                break;
            }
        }

        try {
            for (Track track : tracks) {
                movie.addTrack(new CroppedTrack(track, sampleAt(track, startTime), sampleAt(track, endTime)));
            }
            // Samples are read from src while the container is written, so src stays open until then.
            Container container = new DefaultMp4Builder().build(movie);
            FileOutputStream fos = new FileOutputStream(dst);
            try {
                container.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
        } finally {
            for (Track track : tracks) {
                track.close();
            }
        }
    }

    /**
     * Index of the first sample starting at or after time (in seconds), or the sample count if
     * none does.
     */
    private static long sampleAt(Track track, double time) {
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double current = 0;
        for (int i = 0; i < durations.length; i++) {
            if (current >= time) {
                return i;
            }
            current += durations[i] / timescale;
        }
        return durations.length;
    }

    /**
     * Start time (in seconds) of the last sync sample at or before time. Sync sample numbers
     * start at 1.
     */
    private static double correctTimeToSyncSample(Track track, double time) {
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();
        double timescale = track.getTrackMetaData().getTimescale();
        double current = 0;
        double result = 0;
        for (int i = 0; i < durations.length && current <= time; i++) {
            if (Arrays.binarySearch(syncSamples, i + 1) >= 0) {
                result = current;
            }
            current += durations[i] / timescale;
        }
        return result;
    }
}
