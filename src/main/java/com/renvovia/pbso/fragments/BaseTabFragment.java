package com.renvovia.pbso.fragments;

import com.renvovia.pbso.activities.MainActivity;

/**
 * BaseTabFragment.java.
 * <p/>
 * Extends {@link com.renvovia.pbso.fragments.BaseFragment} and provides base functionality for all application tabs.
 */
public abstract class BaseTabFragment extends BaseFragment {

    /**
     * Fixed per tab at construction.
     */
    private final boolean hasAdditionalNavView;

    protected BaseTabFragment(final boolean hasAdditionalNavView) {
        this.hasAdditionalNavView = hasAdditionalNavView;
    }

    public boolean hasAdditionalNavView() {
        return hasAdditionalNavView;
    }

    /**
     * No-op by default; tabs override it to set their own title on the activity.
     */
    public void setupTitle(final MainActivity activity) {
    }
}
