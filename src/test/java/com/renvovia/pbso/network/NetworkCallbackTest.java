/*
 * Checks that NetworkCallback passes a failure on to its onFailure(Throwable) only while the call
 * is not cancelled. The same IOException route is taken before and after call.cancel(), and only
 * the first failure may reach the list.
 */
package com.renvovia.pbso.network;

import com.renvovia.pbso.PBSOApplication;
import com.renvovia.pbso.models.BulletinModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import backend.StandInRunner;
import retrofit2.Call;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;

@RunWith(StandInRunner.class)
public class NetworkCallbackTest {

    @Test
    public void cancelledCallIsNotReportedAsAFailure() {
        List<Throwable> failures = new ArrayList<>();
        NetworkCallback<BulletinModel[]> callback = new NetworkCallback<BulletinModel[]>() {
            @Override
            protected void onResponse(Response<BulletinModel[]> response) {
            }

            @Override
            protected void onFailure(Throwable throwable) {
                failures.add(throwable);
            }
        };
        callback.callbackHelper = new NetworkHelper();
        // Building the Retrofit call does not send it. cancel only marks it cancelled, which is
        // all the second onFailure needs to see.
        Call<BulletinModel[]> call = ((PBSOApplication) RuntimeEnvironment.getApplication()).getApiService().getBulletin(101);
        callback.onFailure(call, new IOException("refused"));
        call.cancel();
        callback.onFailure(call, new IOException("Canceled"));
        assertEquals(1, failures.size());
        assertEquals("refused", failures.get(0).getMessage());
    }
}
