package com.vmware.vmwarebriefing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.vmware.vmwarebriefing.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.backend.BackendServer;

/**
 * Not a test (surefire's includes don't match it): starts the app for a person, as
 * `mvn -q test -Dtest=RunApp [-Drun.seconds=8]`. Robolectric is the host: it boots VmwareBriefingApp
 * and MainActivity, the backend stand-in answers on loopback, the main looper runs for run.seconds,
 * then the texts on screen are printed and target/run-app.png is written.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        BackendServer server = AppDriver.startBackend();
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            AppDriver.run(500);
            // The host's part: an activity the app starts (the privacy notice on a fresh install) comes on top.
            Activity top = controller.get();
            Intent started = shadowOf(top).getNextStartedActivity();
            if (started != null) {
                top = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            }
            AppDriver.run(Long.getLong("run.seconds", 8L) * 1000);
            System.out.println("On screen (" + top.getClass().getSimpleName() + "): " + AppDriver.texts(top.getWindow().getDecorView()));
            File png = AppDriver.screenshot(top, "run-app.png");
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
