package com.renvovia.pbso.network;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Keeps the calls enqueued through it until they finish, so that the owner can cancel the
 * pending ones when it goes away.
 */
public class NetworkHelper {

    private final List<Call<?>> calls = new ArrayList<>();

    public <T> void enqueueCall(Call<T> call, NetworkCallback<T> callback) {
        callback.callbackHelper = this;
        calls.add(call);
        call.enqueue(callback);
    }

    void onCallFinished(Call<?> call) {
        calls.remove(call);
    }

    /**
     * Cancelled calls still reach NetworkCallback.onFailure, which forgets them again but does not
     * pass the failure on.
     */
    public void cancelAll() {
        for (Call<?> call : new ArrayList<>(calls)) {
            call.cancel();
        }
        calls.clear();
    }
}
