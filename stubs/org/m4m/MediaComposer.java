// A plain stand-in for Intel Media for Mobile's MediaComposer (the real library is not served):
// start() copies the first source file to the target file without re-encoding; target formats
// and segments are ignored.
package org.m4m;

import org.m4m.android.AndroidMediaObjectFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class MediaComposer {

    private final IProgressListener listener;
    private final List<MediaFile> sourceFiles = new ArrayList<>();
    private String targetFile;

    public MediaComposer(AndroidMediaObjectFactory factory, IProgressListener listener) {
        this.listener = listener;
    }

    public void addSourceFile(String fileName) {
        sourceFiles.add(new MediaFile(fileName));
    }

    public void setTargetFile(String fileName) {
        targetFile = fileName;
    }

    public void setTargetVideoFormat(VideoFormat format) {
    }

    public void setTargetAudioFormat(AudioFormat format) {
    }

    public List<MediaFile> getSourceFiles() {
        return sourceFiles;
    }

    /**
     * Runs synchronously; a failed copy is reported to onError and thrown.
     */
    public void start() throws IOException {
        listener.onMediaStart();
        try {
            Files.copy(Paths.get(sourceFiles.get(0).path), Paths.get(targetFile), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            listener.onError(e);
            throw e;
        }
        listener.onMediaProgress(1f);
        listener.onMediaDone();
    }
}
