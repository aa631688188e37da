// A plain stand-in for Intel Media for Mobile's AndroidMediaObjectFactory (the real library is not served).
package org.m4m.android;

import android.content.Context;

public class AndroidMediaObjectFactory {

    public AndroidMediaObjectFactory(Context context) {
    }
}
