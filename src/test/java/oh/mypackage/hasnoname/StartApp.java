/*
 * Launches whatever activity the manifest marks as launcher, with NetworkStatsShadows registered
 * and holding no buckets, then reports what that activity shows. Before the activity is built,
 * usage access is set to allowed or left at the default, according to the start.grant system
 * property. After setup and one pass of the main looper, the decor view's texts are printed, then
 * those of a dialog if one is still showing. The screenshot draws the activity's window and, when
 * a dialog shows, draws its window centred on top.
 */
package oh.mypackage.hasnoname;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import testing.NetworkStatsShadows;

/**
 * The README's start command: starts the app from its launcher entry as a tap on the icon would,
 * prints the texts on screen and saves a screenshot to target/start-screen.png. With
 * -Dstart.grant=true the host first grants what the system settings would (usage access, exact
 * alarms, notifications). Not part of the test run (surefire excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {NetworkStatsShadows.Manager.class, NetworkStatsShadows.Stats.class})
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkStatsShadows.install(app);
        // Reads the JVM system property start.grant; an absent value, or any value other than
        // true, gives false.
        boolean grant = Boolean.getBoolean("start.grant");
        // A new device has not granted usage access yet.
        Shadows.shadowOf((AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                        app.getPackageName(), grant ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
        if (grant) {
            // Exact alarms and the notification permission are granted only with the flag;
            // otherwise they stay at Robolectric's defaults.
            ShadowAlarmManager.setCanScheduleExactAlarms(true);
            Shadows.shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        }
        // The activity class comes from the manifest's launcher entry, not from a fixed class, so
        // this follows whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Building with the launch intent gives the activity the intent a launcher tap would.
        // setup() runs create, start and resume and makes the activity visible.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Runs work posted during startup, such as a dialog shown after resume, before anything is
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== Screen");
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was created but has since been dismissed is ignored.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog");
            printTexts(dialog.getWindow().getDecorView());
            screen = dialog.getWindow().getDecorView();
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a window that was never laid out still
        // gives a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The activity is drawn first, so the dialog lands on top of it.
        root.draw(canvas);
        if (screen != root) {
            // The dialog's window over the activity, centred as the system places it.
            canvas.translate((root.getWidth() - screen.getWidth()) / 2f, (root.getHeight() - screen.getHeight()) / 2f);
            // For example, a 480 by 800 window and a 400 by 300 dialog shift the canvas by 40 and
            // 250 before the dialog is drawn.
            screen.draw(canvas);
        }
        // The path is relative to the working directory, and the target folder must exist, or
        // FileOutputStream throws.
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    // Walks the tree depth first, in child order. An invisible or gone view hides its whole
    // subtree, and every TextView subclass, such as a Button, prints with its own class name.
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
