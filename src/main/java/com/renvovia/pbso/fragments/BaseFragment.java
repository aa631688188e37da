/*
 * Base for fragments hosted by MainActivity. Service, location and error-dialog requests are
 * forwarded to the host activity. Start and stop notify the application object in matching pairs.
 * Network calls queued through enqueueCall are tracked by one NetworkHelper, which cancels them
 * when the view is destroyed or when cancelCalls is called.
 */
package com.renvovia.pbso.fragments;

import android.content.DialogInterface;
import android.location.Location;
import android.support.v4.app.Fragment;

import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.network.ApiService;
import com.renvovia.pbso.network.NetworkCallback;
import com.renvovia.pbso.network.NetworkHelper;
import com.renvovia.pbso.network.NewsService;

import retrofit2.Call;

/**
 * BaseFragment.java.
 * <p/>
 * Extends {@link android.support.v4.app.Fragment} and provides base functionality for all application fragments.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * One helper per fragment, so cancelling affects only the calls this fragment queued.
     */
    private final NetworkHelper networkHelper = new NetworkHelper();

    protected MainActivity getMainActivity() {
        // Assumes the host is a MainActivity; any other host fails the cast, and this returns null
        // while the fragment is detached.
        return (MainActivity) getActivity();
    }

    protected ApiService getApiService() {
        return getMainActivity().getApiService();
    }

    NewsService getNewsService() {
        return getMainActivity().getNewsService();
    }

    protected Location getLastKnownLocation() {
        return getMainActivity().getLastKnownLocation();
    }

    protected void showInternetConnectionError(final DialogInterface.OnClickListener tryAgainListener) {
        // getActivity() is null when the fragment isn't attached, so the dialog is skipped then;
        // the other getters have no such check.
        if (getMainActivity() != null) {
            getMainActivity().showInternetConnectionError(tryAgainListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onUIStarted runs after the superclass start and onUIStopped runs before the superclass
        // stop, so the two calls bracket the visible period.
        getMainActivity().getPbsoApplication().onUIStarted();
    }

    @Override
    public void onStop() {
        getMainActivity().getPbsoApplication().onUIStopped();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Pending calls are cancelled together with the view they would update.
        networkHelper.cancelAll();
        super.onDestroyView();
    }

    /**
     * Routing calls through the helper is what makes them cancellable by onDestroyView and
     * cancelCalls.
     */
    protected <T> void enqueueCall(Call<T> call, NetworkCallback<T> callback) {
        networkHelper.enqueueCall(call, callback);
    }

    protected void cancelCalls() {
        networkHelper.cancelAll();
    }
}
