// A plain stand-in for Intel Media for Mobile's IProgressListener (the real library is not served).
package org.m4m;

public interface IProgressListener {
    void onMediaStart();

    void onMediaProgress(float progress);

    void onMediaDone();

    void onMediaPause();

    void onMediaStop();

    void onError(Exception exception);
}
