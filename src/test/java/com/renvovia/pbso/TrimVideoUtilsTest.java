/*
 * Trims the 70-second video_70s.mp4 resource from 0 to 60000 ms into a temporary file. It checks,
 * from the movie header's duration over its timescale, that the result lasts 60 s within half a
 * second.
 */
package com.renvovia.pbso;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class TrimVideoUtilsTest {

    @Test
    public void seventySecondVideoIsCutToItsFirstSixtySeconds() throws Exception {
        File trimmed = File.createTempFile("trimmed", ".mp4");
        trimmed.deleteOnExit();
        TrimVideoUtils.startTrim(new File(getClass().getResource("/video_70s.mp4").toURI()), trimmed, 0, 60000);
        try (IsoFile mp4 = new IsoFile(trimmed.getPath())) {
            MovieHeaderBox header = mp4.getMovieBox().getMovieHeaderBox();
            assertEquals(60, header.getDuration() / (double) header.getTimescale(), 0.5);
        }
    }
}
