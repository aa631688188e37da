package com.renvovia.pbso;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.services.ApplicationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The device's part that Robolectric leaves to the test: service binding and waiting. */
public final class Host {
    private Host() {
    }

    /** Creates the app's ApplicationService and hands its binder to every bindService call. */
    public static ApplicationService bindApplicationService() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationService service = Robolectric.setupService(ApplicationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApplicationService.class),
                service.onBind(new Intent(app, ApplicationService.class)));
        return service;
    }

    /** Launches MainActivity with locations already chosen, so no chooser covers it. */
    public static MainActivity startMainActivity() {
        PBSOPreferences.setBoolean(RuntimeEnvironment.getApplication(), "chooseLocation", true);
        bindApplicationService();
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Runs the main looper until a condition holds: network answers arrive on other threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
