/*
 * Launches the app as a home screen would and records what it shows. It resolves the package's
 * MAIN/LAUNCHER activity, loads that class, binds ApplicationService through Host and builds the
 * activity with the launch intent. It then waits until there is no dialog or the latest dialog
 * shows a checkbox. The screen is drawn into a bitmap, any showing dialog is drawn centred over a
 * dimmed layer, the application, activity, title, tab and dialog texts are printed, and the bitmap
 * is written as a PNG.
 */
package com.renvovia.pbso;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.StandInRunner;

/**
 * The start: the host (Robolectric) launches the app as Android does, against the backend
 * stand-in, saves a PNG of the screen and prints what it shows. Run with: mvn test -Dtest=StartApp
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // The resolved class is set on the intent, so the activity receives an explicit launch
        // intent.
        launch.setClassName(packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Host.bindApplicationService();
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The wait ends at once if no dialog was shown. Otherwise it holds until a shown checkbox
        // appears in the latest dialog, or until Host's ten seconds run out.
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() == null || !texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class).isEmpty());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the decor view as setup laid it out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName() + ", title: " + ((TextView) activity.findViewById(R.id.title)).getText());
        System.out.println("Tabs: " + texts(activity.findViewById(R.id.nav_tabs), RadioButton.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // 0x99000000 is black at alpha 0x99, about 60 %, over the whole screen. The dialog is
            // then shifted to the centre, for example (1080 - 800) / 2 = 140 px across.
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            System.out.println("Dialog: " + texts(dialogView, TextView.class));
        }
        // The screenshot system property overrides the output path.
        String path = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The quality of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }

    private static List<String> texts(View view, Class<? extends TextView> type) {
        List<String> texts = new ArrayList<>();
        // Collects texts depth first and does not search inside a matching shown view. isShown
        // also needs every ancestor to be visible, so hidden parts are skipped.
        if (type.isInstance(view) && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return texts;
    }
}
