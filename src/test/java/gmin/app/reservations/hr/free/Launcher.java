/*
 * Runs the app's splash and calendar screens under Robolectric and saves a picture of each.
 * Permissions are granted first, then the splash is created and the paused main looper is idled
 * until the splash starts another activity. That Intent builds the calendar, and shot draws each
 * activity's decor view into a bitmap written out as a PNG.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as a user would, with Robolectric as its host: the permissions are granted,
 * the splash creates the database on its worker thread and hands over to the main calendar. Each
 * screen shown is written as a PNG under target/screens/.
 * Run: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS fills requestedPermissions from the manifest, and the field is null when
        // the manifest requests none, hence the check below.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }

        Activity start = Robolectric.buildActivity(CsAppStartActivity.class).setup().get();
        shot(start, "1-start");

        Intent next = null;
        // There are at most 300 rounds with a 100 ms sleep between them, so the wait gives up
        // after roughly 30 seconds. Each round runs whatever the worker posted to the paused main
        // looper.
        for (int i = 0; i < 300 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(start).getNextStartedActivity();
            if (next == null) Thread.sleep(100);
        }
        if (next == null) throw new AssertionError("the splash handed over no Intent");
        System.out.println("Launcher: splash hands over " + next);

        // Passing the splash's Intent lets the calendar receive any extras the splash put into it.
        Activity calendar = Robolectric.buildActivity(CsAppMl21Activity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        shot(calendar, "2-calendar");
    }

    static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which a view that has not been laid out
        // would give, so each side is at least 1 pixel.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File("target/screens").mkdirs();
        try (FileOutputStream o = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Launcher: wrote target/screens/" + name + ".png");
    }
}
