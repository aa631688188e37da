package com.renvovia.pbso.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback that reports each finished call to a NetworkHelper before handing the result
 * to the subclass.
 */
public abstract class NetworkCallback<T> implements Callback<T> {

    /**
     * Package-private so it can be assigned within the network package; it stays null unless set
     * there.
     */
    NetworkHelper callbackHelper;

    /**
     * Will be called if the request was successful.
     *
     * @param response Response (already containing data)
     */
    protected abstract void onResponse(Response<T> response);

    /**
     * Will be called if the request was not successful or
     * if an unexpected error occurred while creating the request or processing the response.
     *
     * @param throwable Network exception that occurred when trying
     *                  to perform the request or receiving the response
     */
    protected abstract void onFailure(Throwable throwable);

    @Override
    public final void onResponse(Call<T> call, Response<T> response) {

        // Fails at once when used without a helper, before any result is delivered.
        checkCallbackHelper();
        // The helper is told first, so the call is recorded as finished even if the subclass
        // callback throws.
        callbackHelper.onCallFinished(call);

        // Pass params to the base onResponse method
        onResponse(response);
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t) {

        checkCallbackHelper();
        callbackHelper.onCallFinished(call);

        // Do not call onFailure if the request was canceled explicitly
        if (!call.isCanceled()) {
            onFailure(t);
        }
    }

    private void checkCallbackHelper() {

        if (callbackHelper == null) {
            throw new IllegalStateException("NetworkCallback can be used only through NetworkHelper");
        }
    }
}
