/*
 * Checks the output size TranscodeUtils chooses. Each case writes a three-byte file, registers its
 * width, height and audio flag with ShadowMediaMetadataRetriever under its path, and runs
 * startTranscode. A longer side over 640 px is scaled to 640 keeping the ratio, and a video of 640
 * px or less is not transcoded.
 */
package com.renvovia.pbso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import backend.StandInRunner;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

@RunWith(StandInRunner.class) // as other tests, so that the app in the shared sandbox points at the stand-in
public class TranscodeUtilsTest {

    @Test
    public void onlyAVideoOver640PxIsTranscodedWithItsLongerSideAt640() throws Exception {
        // 1280x720 becomes 640x360 and 720x1280 becomes 360x640; the name ab.mp4 gives the same
        // size, and 640x480 returns null.
        assertArrayEquals(new int[]{640, 360}, transcodedSize("clip.mp4", 1280, 720));
        assertArrayEquals(new int[]{360, 640}, transcodedSize("clip.mp4", 720, 1280));
        assertArrayEquals(new int[]{640, 360}, transcodedSize("ab.mp4", 1280, 720));
        assertNull(transcodedSize("clip.mp4", 640, 480));
    }

    /** The size TranscodeUtils hands to the m4m stand-in for a video the host reports at that size, or null. */
    private static int[] transcodedSize(String name, int width, int height) throws Exception {
        File video = new File(Files.createTempDirectory("videos").toFile(), name);
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), METADATA_KEY_HAS_AUDIO, "yes");
        TranscodeUtils transcoder = new TranscodeUtils(RuntimeEnvironment.getApplication(), video.getName(), video.getPath());
        // false from startTranscode means nothing was transcoded, which is reported as null.
        if (!transcoder.startTranscode()) {
            return null;
        }
        // The result file has as many bytes as the three written.
        assertEquals(3, transcoder.getResultFile().length());
        int[] size = new int[2];
        for (int i = 0; i < 2; i++) {
            // The chosen size is read by reflection from the fields videoWidthOut and
            // videoHeightOut.
            Field out = TranscodeUtils.class.getDeclaredField(i == 0 ? "videoWidthOut" : "videoHeightOut");
            out.setAccessible(true);
            size[i] = out.getInt(transcoder);
        }
        return size;
    }
}
