package com.renvovia.pbso;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Lets spinners select as a device does: Robolectric's own shadow reports every setSelection to
 * the listener, even of the position already shown, where Android reports only a change.
 */
@Implements(AbsSpinner.class)
public class SpinnerShadow extends ShadowAdapterView<SpinnerAdapter> {
}
