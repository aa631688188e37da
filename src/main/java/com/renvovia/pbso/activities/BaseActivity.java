/*
 * Gives the app's activities a common base that ties each visible period to ApplicationService:
 * onStart starts and binds it, and onStop removes the listener and unbinds. Once the binding
 * connects, a listener is registered on the service, so it lasts at most until the next onStop.
 * Calls queued through enqueueCall go to a per-activity NetworkHelper that is cancelled in
 * onDestroy. Subclasses also share the application's API and news services, a last-known-location
 * lookup and one internet-error dialog.
 */
package com.renvovia.pbso.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.renvovia.pbso.PBSOApplication;
import com.renvovia.pbso.R;
import com.renvovia.pbso.models.BulletinModel;
import com.renvovia.pbso.network.ApiService;
import com.renvovia.pbso.network.NetworkCallback;
import com.renvovia.pbso.network.NetworkHelper;
import com.renvovia.pbso.network.NewsService;
import com.renvovia.pbso.services.ApplicationService;

import retrofit2.Call;

public abstract class BaseActivity extends AppCompatActivity {
  /**
   * Holds the calls queued through enqueueCall for this activity, so onDestroy can cancel all of
   * them at once.
   */
  private final NetworkHelper networkHelper = new NetworkHelper();
  private ApplicationService applicationService;
  /**
   * Kept so that showInternetConnectionError can tell whether a dialog is already on screen.
   */
  private AlertDialog internetConnectionDialog;
  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      applicationService = ((ApplicationService.ApplicationServiceBinder)service).getService();
      applicationService.addListener(applicationListener);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };

  /**
   * Returns current application instance.
   */
  public PBSOApplication getPbsoApplication() {
    return (PBSOApplication)getApplication();
  }

  public ApiService getApiService() {
    return getPbsoApplication().getApiService();
  }

  public NewsService getNewsService() {
    return getPbsoApplication().getNewsService();
  }

  private final ApplicationService.Listener applicationListener = new ApplicationService.Listener() {
    @Override
    public void onNetworkError() {
    }

    @Override
    public void onBulletinsObtained(BulletinModel[] bulletinModels) {
    }
  };

  /**
   * Prefers the GPS fix and asks the network provider only when GPS gives null. An exception from
   * either provider is swallowed, so the result is null when neither yields a location.
   */
  public Location getLastKnownLocation() {
    LocationManager locationManager =  (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    Location l = null;
    try {
      l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    } catch (Exception e) {}
    if (l == null) {
      try {
        l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      } catch (Exception e2) {}
    }
    return l;
  }

  @Override
  protected void onStart() {
    super.onStart();
    getPbsoApplication().onUIStarted();
    // Starting the service before binding keeps it running after unbindService in onStop, rather
    // than only while bound.
    Intent intent = new Intent(this, ApplicationService.class);
    startService(intent);
    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onStop() {
    // applicationService is only set once onServiceConnected has run; the binding from onStart is
    // undone either way.
    if (applicationService != null) {
      applicationService.removeListener(applicationListener);
    }
    unbindService(serviceConnection);
    getPbsoApplication().onUIStopped();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    networkHelper.cancelAll();
    super.onDestroy();
  }

  public void showInternetConnectionError(DialogInterface.OnClickListener tryAgainListener) {
    // A new dialog is built only when none exists or the last one is gone. Failures reported while
    // one is up are ignored, and so is the tryAgainListener they pass.
    if (internetConnectionDialog == null || !internetConnectionDialog.isShowing()) {
      internetConnectionDialog = new AlertDialog.Builder(this).setTitle(R.string.error).
          setMessage(getString(R.string.internet_connection_error_message)).
          setPositiveButton(R.string.ok, null).
          setNegativeButton("Try again", tryAgainListener).
          create();
      internetConnectionDialog.show();
    }
  }

  <T> void enqueueCall(Call<T> call, NetworkCallback<T> callback) {
    // Package-private, so only activities in this package queue calls through the shared helper.
    networkHelper.enqueueCall(call, callback);
  }
}
