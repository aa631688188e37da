// A plain stand-in for Intel Media for Mobile's MediaFile (the real library is not served): a
// source path; segments are not applied, as the stand-in composer copies files whole.
package org.m4m;

import org.m4m.domain.Pair;

public class MediaFile {

    final String path;

    MediaFile(String path) {
        this.path = path;
    }

    public void addSegment(Pair<Long, Long> segment) {
    }
}
