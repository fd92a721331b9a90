/*
 * Walks the app with Robolectric and prints what each screen shows, rather than checking anything.
 * It builds the launcher screen, then each screen that the previous one starts, until a screen
 * starts no further app screen. The server is stopped even when a step throws.
 */
package com.melrevio.denatex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Starts the app the way a phone does, with Robolectric as the phone: the stand-in server runs, the
 * saved server address and the proxy point at it, the JVM trusts its certificate, the manifest's
 * MAIN/LAUNCHER activity starts, and every screen the app opens itself is started in turn. Prints
 * each screen's name and visible texts. Not a test: the README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        StandInServer server = TestSupport.startServer();
        try {
            // The launcher activity is found through the package manager by MAIN and LAUNCHER
            // within this app's package.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo main = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
            launch.setClassName(main.activityInfo.packageName, main.activityInfo.name);
            Intent next = launch;
            while (next != null) {
                // Each screen is built with the exact intent that started it, so its extras reach
                // it.
                Activity screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                next = null;
                // Up to 100 rounds of idling the main looper and sleeping 20 ms, about two seconds
                // in all, give asynchronous replies time to make the screen start the next one.
                for (int i = 0; i < 100 && next == null; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    next = shadowOf(screen).getNextStartedActivity();
                    if (next != null && next.getComponent() == null) {
                        next = null; // a system screen, such as the permission request
                    }
                    Thread.sleep(20);
                }
                System.out.println("== " + screen.getClass().getSimpleName());
                print(screen.getWindow().getDecorView());
            }
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // isShown is false for a hidden view and for one under a hidden parent, so each hidden
        // subtree is skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
