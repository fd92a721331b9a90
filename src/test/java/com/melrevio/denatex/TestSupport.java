/*
 * Shared helpers for the Robolectric tests of the app. Each test's setup calls startServer, which
 * resets AppUtils's static fields to the values recorded once by the static initializer, then
 * points the trust store, both proxies and the saved server address at a new StandInServer. Tests
 * drive screens through follow, click, tap, press and waitFor, and each of these runs the paused
 * main looper so that work posted by listeners and background tasks takes effect. Every screen
 * opened with follow is kept in STARTED, so stop can cancel its timers before it waits for the
 * AsyncTask pool and all Timer threads to finish. startLoggedIn chains these steps into a full
 * login.
 */
package com.melrevio.denatex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Shared steps of the tests: the stand-in server, the app's settings and the JVM's proxy pointed at
 * it and its certificate trusted (the way a run points the app at this machine), a fresh AppUtils
 * for every test, and waiting for the app's background work the way the main looper would run it.
 */
final class TestSupport {
    /**
     * The seeded account: startLoggedIn saves these as the login, and api sends them as uu and pp.
     */
    static final String MOBILE = "9120000001";
    static final String PASSWORD = "123456";

    /**
     * Maps each static, non-final AppUtils field whose name does not end in Ip to the value it
     * held when this class loaded; resetApp writes these values back.
     */
    private static final Map<Field, Object> INITIAL = new HashMap<>();
    /** The screens of this test: the map's and the login's timers run on after the screen closes. */
    private static final List<Activity> STARTED = new ArrayList<>();

    static {
        try {
            for (Field f : AppUtils.class.getDeclaredFields()) {
                // The server addresses stay at loopback: a task still running from an earlier test
                // never reaches the address written in the code.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && !f.getName().endsWith("Ip")) {
                    // setAccessible lets private fields be read here and written again later by
                    // resetApp.
                    f.setAccessible(true);
                    // Recorded once per JVM, so the baseline is what AppUtils held before the
                    // first resetApp.
                    INITIAL.put(f, f.get(null));
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private TestSupport() {
    }

    /** Puts AppUtils back to its first values: the app keeps its state there between screens. */
    static void resetApp() throws IllegalAccessException {
        // Every recorded field is written, so a field a test changed is restored whatever its
        // type.
        for (Map.Entry<Field, Object> e : INITIAL.entrySet()) {
            Object v = e.getValue();
            // An ArrayList is swapped for a new, always empty list, because the recorded object is
            // the same list tests fill (pointPrices, locationTrail), and restoring it by reference
            // would carry their items into the next test. Other objects, such as arrays, go back
            // by reference, so a test that changes array elements first replaces the array, as
            // TripTest.fareScreen does.
            e.getKey().set(null, v instanceof ArrayList ? new ArrayList<>() : v);
        }
    }

    /**
     * Starts the stand-in server and points the app's saved server address and the proxy at it. The JVM
     * trusts its certificate: the same one for every server of this JVM, set before the first https request.
     */
    static StandInServer startServer() throws IllegalAccessException, IOException {
        // Runs first so that each test starts with AppUtils at its baseline before anything below
        // or in the test sets values.
        resetApp();
        System.setProperty("javax.net.ssl.trustStore", StandInServer.keystore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.STORE_PASSWORD);
        StandInServer server = StandInServer.start(0);
        String port = String.valueOf(server.port());
        // Both http and https traffic goes through the server's own port on loopback, whatever
        // host a URL names.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        // commit() writes synchronously, so the first screen built after this already reads ip1 as
        // this server's address; ip2 is cleared.
        settings().edit().putString("ip1", "127.0.0.1:" + port).putString("ip2", "").commit();
        return server;
    }

    static android.content.SharedPreferences settings() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.melrevio.denatex.settings", Context.MODE_PRIVATE);
    }

    static void idle() {
        // Runs the tasks now due on Robolectric's paused main looper, including those they post,
        // without advancing the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is 30000 ms of wall-clock time, because background threads run for real and
        // do not follow looper time.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // A looper pass before each check lets results that background tasks posted reach the
            // views first.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The 20 ms pause gives background threads time to progress between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the screen that the activity opened last, as Android's activity manager would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Takes a recorded start intent and removes it, so a second follow does not see the same
        // start again.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started or when a screen of another class was started.
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        // setup() takes the new screen through create, start and resume with the intent's extras,
        // and makes it visible.
        T started = Robolectric.buildActivity(expected, next).setup().get();
        // Kept so that stop can cancel this screen's timers at the end of the test.
        STARTED.add(started);
        return started;
    }

    /**
     * Ends a test: stops the screens' timers and the server, then lets the timers' threads and the
     * app's background tasks end and runs what they posted. Robolectric runs what stays queued on the main looper
     * while it starts the next test, before that test's app exists.
     */
    static void stop(StandInServer server) {
        // Timers are cancelled before anything else, so no new tick adds work while the waits
        // below run.
        for (Activity screen : STARTED) {
            if (screen instanceof Choose) {
                ((Choose) screen).stopMapTimer();
                if (((Choose) screen).pollTimer != null) {
                    ((Choose) screen).pollTimer.cancel();
                }
            } else if (screen instanceof LoginActivity && ((LoginActivity) screen).animTimer != null) {
                ((LoginActivity) screen).animTimer.cancel();
            }
        }
        STARTED.clear();
        server.stop();
        // The app's AsyncTasks run on this pool; the cast works because Android builds
        // THREAD_POOL_EXECUTOR as a ThreadPoolExecutor.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Done when the pool has no running or queued task and no java.util.Timer thread, named
        // Timer-N by default, is still alive; a cancelled Timer lets its thread end.
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));
        idle();
    }

    static void click(Activity activity, int id) {
        // performClick runs the listener at once; the idle that follows runs what it posted.
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * No looper pass here: text watchers run inside setText, and anything they post waits for the
     * next click or idle.
     */
    static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Taps the view that shows this label (the buttons that have no id). */
    static void tap(Activity activity, String label) {
        // The first match in depth-first order from the decor view wins, so when a label shows
        // twice the earlier one in the tree is tapped.
        View view = byText(activity, label);
        if (view == null) {
            throw new AssertionError("no view shows " + label);
        }
        view.performClick();
        idle();
    }

    static View byText(Activity activity, String text) {
        // Compares the whole text as a String; a partial match does not count.
        return find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    static View find(View view, Predicate<View> test) {
        // Pre-order search: the view itself is tested before its children.
        if (test.test(view)) {
            return view;
        }
        // The instanceof check makes the loop run zero times for a leaf view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        // null when nothing in this subtree matches.
        return null;
    }

    /** The map of the screen's map fragment, once the fragment has handed it over. */
    static GoogleMap map(FragmentActivity activity, int fragmentId) {
        // A one-slot array, because the callback lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        // getMapAsync may hand over the map in a posted task; idle runs it, and if the map still
        // has not arrived the method returns null.
        idle();
        return map[0];
    }

    /** A request to the stand-in's dispatch server as the seeded account, as AppUtils.postRequest sends it. */
    static String api(StandInServer server, String op, String form) {
        return AppUtils.httpPost("https://127.0.0.1:" + server.port() + "/mc/cu/" + op + ".php",
                form + "&uu=" + MOBILE + "&pp=" + PASSWORD, 0);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The AlertDialog that AppUtils.showDialog showed last, or null. */
    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog yields null, so waitFor(() -> dialog() != null) passes only while a
        // dialog is on screen; a showing dialog that is not an AlertDialog also counts as none.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static String dialogMessage() {
        AlertDialog d = dialog();
        // Reads the standard message view of the dialog; returns null when no AlertDialog shows.
        return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the shown dialog: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    static void press(int which) {
        // A dialog must be showing here, since dialog() returns null otherwise.
        dialog().getButton(which).performClick();
        idle();
    }

    /**
     * Starts the app as a user does, logged in with the seeded account saved in the settings:
     * CabStart opens LoginActivity, which logs in and closes; CabStart then opens the pickup map.
     */
    static ActivityController<CabStart> startLoggedIn() {
        // Written before CabStart is built, so the login screen it opens finds these credentials;
        // commit makes them visible at once.
        settings().edit().putString("m", MOBILE).putString("p", PASSWORD).putBoolean("shAdded", true).commit();
        ActivityController<CabStart> cab = Robolectric.buildActivity(CabStart.class).setup();
        LoginActivity login = follow(cab.get(), LoginActivity.class);
        // The login's work runs off the main thread, so the wait has to drive the looper until
        // LoginActivity finishes.
        waitFor(login::isFinishing);
        // The result is delivered between pause and resume, the order Android uses, so CabStart
        // handles the result before its onResume runs.
        cab.pause();
        shadowOf(cab.get()).receiveResult(new Intent(cab.get(), LoginActivity.class), Activity.RESULT_CANCELED, null);
        cab.resume();
        return cab;
    }
}
