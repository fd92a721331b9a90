/*
 * Drives a booked ride through ServiceActivity against a local StandInServer and checks tracking,
 * cancelling, paying, rating and sharing. Each test books a ride with book, then restore starts
 * the app logged in so that the open ride lands on ServiceActivity. A replacement default
 * ProxySelector holds every pos.php request on the polls semaphore and queues a fresh semaphore
 * for each directions request. The local waitFor releases one queued route per check after idling
 * the main looper. Tests move the ride forward by releasing poll permits and by editing svc on the
 * server, and tearDown ends tracking before restoring the selector.
 */
package com.melrevio.denatex;

import static com.melrevio.denatex.TestSupport.MOBILE;
import static com.melrevio.denatex.TestSupport.api;
import static com.melrevio.denatex.TestSupport.click;
import static com.melrevio.denatex.TestSupport.dialogMessage;
import static com.melrevio.denatex.TestSupport.map;
import static com.melrevio.denatex.TestSupport.press;
import static com.melrevio.denatex.TestSupport.tap;
import static com.melrevio.denatex.TestSupport.text;
import static com.melrevio.denatex.TestSupport.type;
import static com.melrevio.denatex.TestSupport.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * A ride, reached the app's own way: it is booked on the stand-in server, then the app starts
 * logged in and the login reply's open ride sends CabStart straight to ServiceActivity.
 * Under Robolectric SystemClock.sleep does not sleep, so the tracking loop would poll "pos" flat
 * out; the tests let those requests through one at a time ({@link #polls}), as a network would pace them,
 * and let each directions request through once the screen has shown the position polled before it
 * ({@link #routes}), as a phone's screen is quicker than the network.
 */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
    /**
     * These texts are matched exactly: DRIVER as the driver marker's title and as tappable text,
     * the next two as dialog or toast texts, and MIN_PAY as the start of a dialog followed by an
     * amount and a space.
     */
    static final String DRIVER = "\u0631\u0627\u0646\u0646\u062f\u0647";
    static final String CANCELLED = "\u0633\u0631\u0648\u064a\u0633 \u06a9\u0646\u0633\u0644 \u0634\u062f";
    static final String OVER = "\u0633\u0631\u0648\u064a\u0633 \u0627\u062a\u0645\u0627\u0645 \u064a\u0627\u0641\u062a\u0647 \u0627\u0633\u062a";
    static final String MIN_PAY = "\u062d\u062f\u0627\u0642\u0644 \u0645\u0628\u0644\u063a \u067e\u0631\u062f\u0627\u062e\u062a\u064a ";

    /**
     * Started fresh in setUp and stopped in tearDown; tests read and edit its services, accounts,
     * drivers and flags maps directly.
     */
    StandInServer server;
    /**
     * The ride booked last; tearDown and due call endTracking only when it is non-null, so a test
     * that never books leaves tracking alone.
     */
    StandInServer.Service svc;
    /**
     * Starts with no permits, so every pos.php request blocks in select until a test releases one;
     * releasing n lets exactly n polls through.
     */
    final Semaphore polls = new Semaphore(0);
    /**
     * One zero-permit semaphore per waiting directions request, in arrival order; the local
     * waitFor releases them one per check.
     */
    final Queue<Semaphore> routes = new ConcurrentLinkedQueue<>();
    /**
     * The selector in force before setUp; select delegates to it and tearDown restores it.
     */
    ProxySelector plain;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        plain = ProxySelector.getDefault();
        // URL connections consult the default selector before connecting, so select runs on the
        // requesting thread and can hold it without touching app code.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Holds the tracking thread until a permit is released; without this, the loop
                // would poll as fast as the unslept SystemClock.sleep allows and run the ride
                // ahead of the assertions.
                if (uri.getPath().endsWith("/pos.php")) polls.acquireUninterruptibly();
                if (uri.getPath().endsWith("/directions/json")) {
                    // A new semaphore per request lets each directions call be released on its
                    // own, after the screen has handled the position polled before it.
                    Semaphore route = new Semaphore(0);
                    routes.add(route);
                    route.acquireUninterruptibly();
                }
                // Once the gate opens, routing is left to the previous selector, so requests still
                // reach the local server.
                return plain.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                plain.connectFailed(uri, sa, e);
            }
        });
    }

    @After
    public void tearDown() {
        try {
            // Ends tracking while the gating selector is still installed; the finally block runs
            // even if the wait fails, so the selector and server are never left in place.
            if (svc != null) endTracking();
        } finally {
            ProxySelector.setDefault(plain);
            // Releases far more permits than any test uses, plus every queued route, so a tracking
            // thread still blocked in select can move on instead of hanging after the test.
            polls.release(1000);
            routes.forEach(Semaphore::release);
            TestSupport.stop(server);
        }
    }

    /** Books a ride of 23500 toman on the server (type 1, driver 102 accepts). */
    private StandInServer.Service book(String extra) throws Exception {
        // The reply is JSON carrying the new ride's id; extra is appended raw, so callers pass it
        // with a leading ampersand, as in &offcode=1001.
        String reply = api(server, "svr2", "fromlat=35.70&fromlng=51.40&fromAddress=a&tolat=35.72"
                + "&tolng=51.42&toAddress=b&t=1&price=23500" + extra);
        int id = new JSONObject(reply).getInt("id");
        api(server, "svrchoose", "svrid=" + id + "&driver=102");
        // Also stores the ride in svc, so endTracking, tearDown and the tests can edit the
        // server's record directly.
        return svc = server.services.get(id);
    }

    /** Starts the app afresh, logged in: the login reply's open ride sends CabStart to ServiceActivity. */
    private ServiceActivity restore() throws Exception {
        // Some tests call this a second time after endTracking, which gives the new ride its own
        // ServiceActivity.
        TestSupport.resetApp();
        return TestSupport.follow(TestSupport.startLoggedIn().get(), ServiceActivity.class);
    }

    /** Ends the ride on the server (unless over) and waits until the tracking loop has seen that. */
    private void endTracking() {
        // A status of 3 or above is kept as set (the tests use 4, 5 and 6); any lower,
        // still-running status becomes 6, so the next poll ends the ride.
        if (svc.status < 3) svc.status = 6;
        // Lets up to 100 polls pass, more than the loop needs to see the end.
        polls.release(100);
        // The wait ends once AppUtils.selectedServiceId equals this ride's id, which is taken as
        // the loop having seen the end.
        waitFor(() -> AppUtils.selectedServiceId == svc.id);
        // Drops the unused permits, so the next ride's polls are again held one at a time.
        polls.drainPermits();
    }

    /** TestSupport.waitFor that lets a waiting directions request through once the screen has run. */
    private void waitFor(BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            // At most one directions request is released per check, and only when one is already
            // waiting in select.
            Semaphore route = routes.poll();
            if (route != null) {
                TestSupport.idle();   // the position polled before it, which the thread posted first
                // Releasing only after the idle keeps the earlier position on the map before the
                // route reply can arrive.
                route.release();
            }
            return condition.getAsBoolean();
        });
    }

    private static Marker marker(GoogleMap map, String title) {
        // Returns the first marker whose title equals title, or null; the tests read null as the
        // driver having no position yet.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    /** The next started screen with this action or class, skipping others (the permission request). */
    private static Intent started(String actionOrClass) {
        Intent i;
        // Pops started intents until one matches by action or by component class name; the ones
        // skipped are consumed and lost to later calls, and null means none was left.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (actionOrClass.equals(i.getAction()) || (i.getComponent() != null
                    && actionOrClass.equals(i.getComponent().getClassName()))) return i;
        return null;
    }

    private static boolean dialogSays(String part) {
        // False when no dialog message is showing, so it can be polled safely inside waitFor.
        String m = dialogMessage();
        return m != null && m.contains(part);
    }

    /** payClick: the server's mudebt reply opens the payment panel. */
    private void openPayment(ServiceActivity ride) {
        if (visible(ride, R.id.payStartL))   // back closes the panel first
            ride.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The wait lets the server request finish before the caller reads the panel's fields.
        click(ride, R.id.payB);
        waitFor(() -> visible(ride, R.id.payStartL));
    }

    private static void pay(ServiceActivity ride, String amount) {
        // Types over whatever the panel prefilled; callers check the outcome themselves, which may
        // be a dialog, a started screen or a server request.
        type(ride, R.id.priceE, amount);
        click(ride, R.id.paydueB);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void rideIsTrackedUntilTheRatingScreen() throws Exception {
        // With no permits released, the tracking thread waits at its first poll, so no driver
        // marker exists yet.
        book("");
        ServiceActivity ride = restore();
        GoogleMap map = map(ride, R.id.map);
        assertNull(marker(map, DRIVER));

        polls.release(1);
        waitFor(() -> marker(map, DRIVER) != null);
        // One poll places the marker at driver 102's latitude as held on the server.
        assertEquals(server.drivers.get(102).lat, marker(map, DRIVER).getPosition().latitude, 1e-6);
        assertTrue(visible(ride, R.id.cancelB));

        polls.release(1);   // the next poll asks Google for the time and the way from the car to the pickup
        waitFor(() -> text(ride, R.id.titleT).startsWith("\u062e\u0648\u062f\u0631\u0648 \u062f\u0631 \u0631\u0627\u0647 \u0627\u0633\u062a: ")
                && map.getPolylines().size() == 1);
        // The line has two points, car then pickup; the last point must equal the booking's from
        // coordinates.
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(2, route.size());
        assertEquals(svc.fromLat, route.get(1).latitude, 1e-5);
        assertEquals(svc.fromLng, route.get(1).longitude, 1e-5);

        polls.release(2);   // the second of these has the passenger on board
        waitFor(() -> dialogSays("\u0633\u0648\u0627\u0631 \u0634\u062f\u0646 \u0645\u0633\u0627\u0641\u0631"));
        // Once the passenger is on board, status is 2 and the cancel button is hidden, while the
        // marker still follows the car.
        assertEquals(2, svc.status);
        assertEquals("\u0633\u0641\u0631 \u062e\u0648\u0628\u06cc \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u064a\u062f", text(ride, R.id.titleT));
        assertFalse(visible(ride, R.id.cancelB));
        assertEquals(server.drivers.get(102).lat, marker(map, DRIVER).getPosition().latitude, 1e-6);
        press(DialogInterface.BUTTON_POSITIVE);

        // Three more polls carry the ride to its end; the rating screen is built from the intent
        // the app started and must show the 23500 fare.
        polls.release(3);
        waitFor(() -> !AppUtils.tripActive);
        Intent next = started(starActivity.class.getName());
        starActivity star = Robolectric.buildActivity(starActivity.class, next).setup().get();
        assertTrue(text(star, R.id.msgT).contains("23500"));
    }

    @Test
    public void cancelRideAsksThenCancelsOnTheServer() throws Exception {
        book("");
        ServiceActivity ride = restore();

        // The cancel needs the dialog's confirmation, and the screen finishes only after the
        // server has answered.
        click(ride, R.id.cancelB);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(ride::isFinishing);

        // The server records the cancel as status 4 and counts it once on the passenger's account.
        assertEquals(CANCELLED, ShadowToast.getTextOfLatestToast());
        assertEquals(4, svc.status);
        assertEquals(1, server.accounts.get(MOBILE).cancels);
        assertFalse(AppUtils.tripActive);
    }

    @Test
    public void payRideFromTheBalance() throws Exception {
        book("");
        ServiceActivity ride = restore();

        openPayment(ride);
        // The account starts at 50000, and priceE is prefilled with the whole 23500 due.
        assertTrue(text(ride, R.id.balancaL).contains("50000"));
        assertEquals("23500", text(ride, R.id.priceE));
        click(ride, R.id.paydueB);
        waitFor(() -> dialogSays("\u067e\u0631\u062f\u0627\u062e\u062a\u06cc \u0634\u0645\u0627 \u0628\u0631\u0627\u06cc \u0627\u064a\u0646 \u0633\u0631\u0648\u064a\u0633 \u062b\u0628\u062a \u0634\u062f"));

        assertFalse(visible(ride, R.id.payStartL));
        // 50000 less 23500 leaves 26500, and the ride's paid amount reaches the full fare.
        assertEquals(26500, server.accounts.get(MOBILE).balance, 0);
        assertEquals(23500, svc.paid, 0);
    }

    @Test
    public void callDriverAndAgencyShowDriverButNoShareWithoutALink() throws Exception {
        server.flags.put("serverclient", true);   // the agency row
        book("");
        ServiceActivity ride = restore();
        GoogleMap map = map(ride, R.id.map);

        tap(ride, DRIVER);   // no position yet: the map stays on the pickup
        assertEquals(35.70, map.getCameraPosition().target.latitude, 1e-9);
        polls.release(1);
        waitFor(() -> marker(map, DRIVER) != null);
        tap(ride, DRIVER);
        LatLng car = marker(map, DRIVER).getPosition();
        // A second tap, made once a position is known, centres the camera on the car marker.
        assertEquals(car.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(car.longitude, map.getCameraPosition().target.longitude, 1e-9);

        tap(ride, "\u062a\u0645\u0627\u0633");
        // Call opens a tel: view intent with the driver's number, and the agency button opens one
        // with the agency's number.
        assertEquals("tel:09121110002", started(Intent.ACTION_VIEW).getDataString());
        assertTrue(visible(ride, R.id.ajancL));
        click(ride, R.id.callAjancB);
        assertEquals("tel:02166001122", started(Intent.ACTION_VIEW).getDataString());
        AppUtils.driverMobile = "912111";   // a driver mobile of under 10 characters
        tap(ride, "\u062a\u0645\u0627\u0633");
        // No intent is started; a toast explains the refusal instead.
        assertNull(started(Intent.ACTION_VIEW));
        assertEquals("\u0634\u0645\u0627\u0631\u0647 \u062a\u0645\u0627\u0633 \u0631\u0627\u0646\u0646\u062f\u0647 \u0646\u0627\u0645\u0634\u062e\u0635 \u0627\u0633\u062a", ShadowToast.getTextOfLatestToast());

        assertFalse(visible(ride, R.id.shareI));   // nothing sets a tracking link base
    }

    @Test
    public void rateTheDriverAfterTheRide() throws Exception {
        book("");
        ServiceActivity ride = restore();
        polls.release(7);   // the driver takes the passenger to the destination
        waitFor(() -> !AppUtils.tripActive);
        starActivity star = Robolectric.buildActivity(starActivity.class, started(starActivity.class.getName())).setup().get();

        ((RatingBar) star.findViewById(R.id.ratingBar)).setRating(4);
        type(star, R.id.desE, "good driver");
        click(star, R.id.endB);
        assertTrue(dialogSays("4.0"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(star::isFinishing);

        assertEquals(4.0, svc.rating, 0);
        assertEquals("good driver", svc.comment);
    }

    @Test
    public void sendTrackingLinkNeedsAMobileNumber() throws Exception {
        book("");
        restore();
        // Only the booking and login state matter here; SendSvrActivity is built on its own.
        SendSvrActivity send = Robolectric.buildActivity(SendSvrActivity.class).setup().get();

        // Six digits padded with spaces are refused with a warning dialog, and no chooser is
        // started.
        type(send, R.id.desE, " 912345 ");
        click(send, R.id.endB);
        assertTrue(dialogSays("\u0644\u0637\u0641\u0627"));   // "please enter the mobile number"
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(started(Intent.ACTION_CHOOSER));

        // The shared text must end with the ride id followed directly by 10014.
        String link = ": ?id=" + svc.id + "10014";   // no link base: nothing before "?id"
        type(send, R.id.desE, "09123334444");
        click(send, R.id.endB);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        // The other button sends a plain ACTION_SEND with the same link rather than a chooser.
        click(send, R.id.endOtherB);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(started(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void rideEndedElsewhereIsReportedCancelledOrCompleted() throws Exception {
        book("");
        ServiceActivity ride = restore();
        // The next poll reports the change as a cancel; confirming the dialog finishes the screen
        // and clears tripActive.
        svc.status = 6;   // cancelled by the centre
        polls.release(1);
        waitFor(() -> dialogSays(CANCELLED));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ride.isFinishing());
        assertFalse(AppUtils.tripActive);

        // Ends the first ride's tracking, so the second booking starts with drained permits.
        endTracking();
        book("");
        ServiceActivity again = restore();
        svc.status = 5;
        svc.endReported = true;   // its end already reported: the server answers res 10
        polls.release(1);
        waitFor(() -> dialogSays("\u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u064a\u0633 \u062b\u0628\u062a \u0634\u062f\u0647 \u0627\u0633\u062a"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        // An end already reported gets only a dialog, and the rating screen is not started.
        assertNull(started(starActivity.class.getName()));
    }

    @Test
    public void cancelIsRefusedOnBoardAndEndsAFinishedRide() throws Exception {
        book("");
        ServiceActivity ride = restore();

        // Set without a poll, so the refusal comes from the server's cancel reply and is shown as
        // the generic server error while the ride stays active.
        svc.status = 2;   // the passenger is on board
        click(ride, R.id.cancelB);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogSays(ride.getString(R.string.serverErrFull)));
        assertFalse(ride.isFinishing());
        assertTrue(AppUtils.tripActive);
        assertEquals(2, svc.status);
        press(DialogInterface.BUTTON_POSITIVE);

        svc.status = 5;   // the ride is over: "nosvr"
        click(ride, R.id.cancelB);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(ride::isFinishing);
        // A cancel on a finished ride closes the screen with the OVER toast and clears tripActive.
        assertEquals(OVER, ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.tripActive);
    }

    /** The ride's due as the payment panel offers it. */
    private String due(String extra) throws Exception {
        // due runs several times in one test, so each call ends the previous ride's tracking
        // before booking the next.
        if (svc != null) endTracking();
        book(extra);
        ServiceActivity ride = restore();
        openPayment(ride);
        // The balance line must name the same discounted price that priceE offers.
        assertTrue(text(ride, R.id.balancaL).contains(
                "\u0628\u0627 \u0627\u0639\u0645\u0627\u0644 \u062a\u062e\u0641\u064a\u0641 : " + text(ride, R.id.priceE)));
        return text(ride, R.id.priceE);
    }

    @Test
    public void discountIsAPercentRoundedTo100Or1000OrAFixedAmount() throws Exception {
        // Continuing: the 21150 is rounded to 21200, a multiple of 100.
        assertEquals("21200", due("&offcode=1001"));   // 23500 less 10 % = 21150
        assertEquals("20500", due("&offcode=2002"));   // 23500 less 3000
        server.flags.put("isrial", true);
        // With isrial set, the same 21150 becomes 21000, a multiple of 1000.
        assertEquals("21000", due("&offcode=1001"));
    }

    @Test
    public void balanceShortOfTheDueTurnsPaymentIntoTopUpThroughTheGateway() throws Exception {
        book("");
        ServiceActivity ride = restore();
        server.accounts.get(MOBILE).balance = 20000;
        svc.paid = 3500;   // 20000 left to pay: the balance covers it
        openPayment(ride);
        // The field offers the 20000 still due, and the button pays rather than tops up.
        assertEquals("20000", text(ride, R.id.priceE));
        assertEquals("\u067e\u0631\u062f\u0627\u062e\u062a", text(ride, R.id.paydueB));

        svc.paid = 0;   // 23500 left: top up instead
        openPayment(ride);
        assertEquals("\u0634\u0627\u0631\u0698 \u062d\u0633\u0627\u0628", text(ride, R.id.paydueB));
        // The top-up field is prefilled with 10000, not the 3500 shortfall.
        assertEquals("10000", text(ride, R.id.priceE));
        pay(ride, "500");
        // 500 is below the 1000 minimum named in the dialog, so nothing is started.
        assertTrue(dialogSays("\u062d\u062f\u0627\u0642\u0644 \u0645\u0628\u0644\u063a \u0634\u0627\u0631\u0698 1000 "));
        press(DialogInterface.BUTTON_POSITIVE);
        pay(ride, "5000");   // toman: the gateway gets rial
        Intent gateway = started(PayActivity.class.getName());
        // 5000 toman goes out as p=50000.0, with t=2 and no driver or ride id, unlike the ride
        // payments below.
        assertEquals(AppUtils.payUrl + "?p=50000.0&id=1001&t=2", gateway.getStringExtra("url"));

        endTracking();   // rial, the browser as gateway, the ride paid there
        server.flags.put("isrial", true);
        server.flags.put("payinternal", false);
        server.flags.put("directpay", true);
        book("").paid = 3000;
        ride = restore();
        openPayment(ride);
        // 23500 less the 3000 already paid leaves 20500 due.
        assertEquals("20500", text(ride, R.id.priceE));
        pay(ride, "5000");
        // In rial the minimum shown is 10000.
        assertTrue(dialogSays(MIN_PAY + "10000 "));
        press(DialogInterface.BUTTON_POSITIVE);
        pay(ride, "20500");
        // With payinternal off, the gateway opens as an ACTION_VIEW URL carrying driver 102 and
        // the ride id, and 20500 passes unchanged because the app already counts in rial.
        assertEquals(AppUtils.payUrl + "?p=20500.0&id=1001&t=3&did=102&svr=" + svc.id,
                started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void directPayPaysTheRideAtTheGateway() throws Exception {
        server.flags.put("directpay", true);
        book("");
        ServiceActivity ride = restore();
        openPayment(ride);   // nothing paid yet: the panel pays the ride
        assertEquals("\u067e\u0631\u062f\u0627\u062e\u062a", text(ride, R.id.paydueB));
        assertEquals("23500", text(ride, R.id.priceE));
        click(ride, R.id.paydueB);
        String url = started(PayActivity.class.getName()).getStringExtra("url");
        // p=235000.0 is the 23500 toman due times ten.
        assertEquals(AppUtils.payUrl + "?p=235000.0&id=1001&t=3&did=102&svr=" + svc.id, url);

        // The gateway page is fetched straight from the server as PayActivity would load it; the
        // approval credits the ride, and the balance stays at 50000.
        server.approveNextPayment();
        try (InputStream page = new URL(url).openStream()) {   // the page that PayActivity loads
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("success"));
        }
        assertEquals(23500, svc.paid, 0);
        assertEquals(50000, server.accounts.get(MOBILE).balance, 0);
        openPayment(ride);
        // Nothing is left to pay, so priceE shows 0.
        assertEquals("0", text(ride, R.id.priceE));
    }

    @Test
    public void payFromBalanceTakesTheLastOfTheDueAndReportsRefusals() throws Exception {
        book("");
        ServiceActivity ride = restore();
        svc.paid = 22900;   // 600 left: under the minimum, still payable
        openPayment(ride);
        assertEquals("600", text(ride, R.id.priceE));
        pay(ride, "500");
        // 500 is below the 1000 minimum, while the 600 paid next is accepted as the whole
        // remainder.
        assertTrue(dialogSays(MIN_PAY + "1000 "));
        press(DialogInterface.BUTTON_POSITIVE);

        // A balance of 100 cannot cover 600, so the server refuses and a dialog reports it.
        server.accounts.get(MOBILE).balance = 100;
        pay(ride, "600");
        waitFor(() -> dialogSays("\u0645\u0648\u062c\u0648\u062f\u06cc \u062d\u0633\u0627\u0628 \u0634\u0645\u0627 \u0628\u0631\u0627\u06cc \u067e\u0631\u062f\u0627\u062e\u062a \u0627\u064a\u0646 \u0645\u0628\u0644\u063a \u06a9\u0627\u0641\u06cc \u0646\u064a\u0633\u062a"));
        press(DialogInterface.BUTTON_POSITIVE);

        server.accounts.get(MOBILE).balance = 50000;
        svc.status = 6;   // cancelled by the centre meanwhile: "false"
        pay(ride, "600");
        waitFor(() -> dialogSays(ride.getString(R.string.serverErrFull)));
        // After the refusal the panel stays open, and neither paid nor the balance changes.
        assertTrue(visible(ride, R.id.payStartL));
        assertEquals(22900, svc.paid, 0);
        assertEquals(50000, server.accounts.get(MOBILE).balance, 0);
    }
}
