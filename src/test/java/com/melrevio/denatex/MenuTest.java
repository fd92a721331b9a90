/*
 * Robolectric tests that log the seeded account in against a fresh StandInServer, reach the pickup
 * map (Choose), and open its side-menu screens. They check both what the screens show and what the
 * server recorded: balance and top-up through the pay gateway, ride history with details and
 * support, saved places, score, about, share, and how location fixes update AppUtils. Robolectric
 * does not run the screens an app starts, so the private steps build each started intent and pass
 * results back with handBack.
 */
package com.melrevio.denatex;

import static com.melrevio.denatex.TestSupport.api;
import static com.melrevio.denatex.TestSupport.click;
import static com.melrevio.denatex.TestSupport.dialog;
import static com.melrevio.denatex.TestSupport.dialogMessage;
import static com.melrevio.denatex.TestSupport.idle;
import static com.melrevio.denatex.TestSupport.map;
import static com.melrevio.denatex.TestSupport.press;
import static com.melrevio.denatex.TestSupport.settings;
import static com.melrevio.denatex.TestSupport.tap;
import static com.melrevio.denatex.TestSupport.text;
import static com.melrevio.denatex.TestSupport.visible;
import static com.melrevio.denatex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The screens of the pickup map's side menu, and the location tracking the map relies on. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Labels that tap and byText find by their visible text; they must equal the app's strings
     * exactly.
     */
    static final String MENU = "\u0645\u0646\u0648", SCORE = "\u0627\u0645\u062a\u06cc\u0627\u0632";
    static final String PLACES = "\u0645\u06a9\u0627\u0646 \u0647\u0627", BACK = "\u0628\u0627\u0632\u06af\u0634\u062a";
    /**
     * Texts expected in dialogs and payment rows, compared either whole or as part of a message.
     */
    static final String NO_PAYMENT = "\u0645\u0648\u0631\u062f\u06cc \u0628\u0631\u0627\u06cc \u0646\u0645\u0627\u064a\u0634 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f";
    static final String PAID = "\u067e\u0631\u062f\u0627\u062e\u062a \u0634\u062f\u0647", FAILED = "\u0646\u0627\u0645\u0648\u0641\u0642";
    static final String CREDITED = "\u0634\u0627\u0631\u0698 \u0634\u062f", BANK_FAILED = "\u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f";
    static final String EMPTY_DESCRIPTION = "\u062a\u0648\u0636\u06cc\u062d \u06a9\u0627\u0645\u0644";
    static final String DEMO = "\u0646\u0633\u062e\u0647 \u062f\u0645\u0648";

    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stop(server);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void balanceShowsServerBalanceAndStartsTopUpAtTheGateway() {
        // The seeded account has no payments yet, so the screen opens with a dialog, shows the
        // msgT notice and hides the list.
        BalanceActivity balance = openMenu(pickupMap(), R.id.menu1T, BalanceActivity.class).get();
        waitFor(() -> dialog() != null);

        assertEquals(NO_PAYMENT, dialogMessage());
        // The server starts this account with a balance of 50000.
        assertTrue(text(balance, R.id.balanceT).endsWith(": 50000"));
        assertTrue(visible(balance, R.id.msgT));
        assertFalse(visible(balance, R.id.list));
        press(DialogInterface.BUTTON_POSITIVE);
        click(balance, R.id.payb);
        assertTrue(visible(balance, R.id.payStartL));
        // The top-up form proposes 20000.
        assertEquals("20000", text(balance, R.id.priceE));
        click(balance, R.id.bottonB2);
        Intent pay = shadowOf(balance).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // In the default currency the amount is sent tenfold, so 20000 becomes p=200000.0. The id
        // is the passenger id 1001 from the login reply.
        assertEquals(gateway() + "?p=200000.0&id=1001&t=2", pay.getStringExtra("url"));
    }

    @Test
    public void gatewayPageTellsFailureThenSuccessAndTheAccountIsCredited() throws Exception {
        // The controller is kept so topUp can pause and resume the balance screen around the
        // gateway.
        ActivityController<BalanceActivity> balance = openMenu(pickupMap(), R.id.menu1T, BalanceActivity.class);
        waitFor(() -> dialog() != null);
        press(DialogInterface.BUTTON_POSITIVE);

        // The first gateway visit fails and leaves the balance at 50000. approveNextPayment makes
        // the next visit succeed, adding the proposed 20000 for a balance of 70000.
        assertTrue(topUp(balance).contains(BANK_FAILED));
        assertEquals(50000, server.accounts.get(TestSupport.MOBILE).balance, 0);
        server.approveNextPayment();
        assertTrue(topUp(balance).contains(CREDITED));
        assertEquals(70000, server.accounts.get(TestSupport.MOBILE).balance, 0);

        ListView list = balance.get().findViewById(R.id.list);
        assertTrue(text(balance.get(), R.id.balanceT).endsWith(": 70000"));
        // Row 0 is the newest payment, the approved second one, so it matches payments.get(1). The
        // older, failed payment shows FAILED in its ref column.
        View newest = list.getAdapter().getView(0, null, list), older = list.getAdapter().getView(1, null, list);
        assertTrue(rowText(newest, R.id.statusT).endsWith(PAID));
        assertEquals(server.accounts.get(TestSupport.MOBILE).payments.get(1).ref(), rowText(newest, R.id.refT));
        assertTrue(rowText(newest, R.id.priceT).startsWith("20000 "));
        assertEquals(FAILED, rowText(older, R.id.refT));
    }

    @Test
    public void serviceHistoryShowsTheRideItsDetailsAndSendsSupportForIt() throws Exception {
        int id = finishedRide();
        StandInServer.Service ride = server.services.get(id);
        Choose choose = pickupMap();
        ServiceReportActivity report = openMenu(choose, R.id.menu2T, ServiceReportActivity.class).get();
        ListView list = report.findViewById(R.id.list);
        // The list becomes visible once the server's history has arrived.
        waitFor(() -> list.getVisibility() == View.VISIBLE);

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(rowText(row, R.id.nameT).endsWith(ride.driver.name));
        assertTrue(rowText(row, R.id.kmT).startsWith(ride.km + " "));
        // The price column shows finalPrice rounded to a whole number.
        assertEquals(String.valueOf(Math.round(ride.finalPrice)), rowText(row, R.id.priceT));
        list.performItemClick(row, 0, 0);
        ServiceShowActivity show = TestSupport.follow(report, ServiceShowActivity.class);
        // idle lets the details screen's map receive its markers.
        idle();
        assertTrue(text(show, R.id.titleT).endsWith(" " + id));
        assertTrue(text(show, R.id.nameT).endsWith(ride.driver.name + " \u06a9\u062f " + ride.driver.code));
        List<Marker> markers = map(show, R.id.map).getMarkers();
        assertEquals(2, markers.size());
        // The second marker is the destination.
        assertEquals(ride.toLat, markers.get(1).getPosition().latitude, 1e-9);

        click(show, R.id.RB);
        ServiceRActivity details = TestSupport.follow(show, ServiceRActivity.class);
        // The ride code is shown as MX- followed by the ride id.
        assertEquals("MX-" + id, text(details, R.id.CodeT));
        // The driver's picture loads asynchronously, so the test waits for a drawable.
        waitFor(() -> ((ImageView) details.findViewById(R.id.driverPic)).getDrawable() != null);
        tap(details, BACK);
        assertTrue(details.isFinishing());

        click(show, R.id.endB);
        supportsvrActivity support = TestSupport.follow(show, supportsvrActivity.class);
        sendSupport(support, R.id.supt3, "late driver");
        // The server records support as the category number, written as a double, followed by the
        // text, so supt3 gives 3.0.
        assertEquals("3.0: late driver", ride.support.get(0));
    }

    @Test
    public void supportRequestFromTheMenuIsSentAndCallDialsSupport() throws Exception {
        supportsvrActivity support = openMenu(pickupMap(), R.id.menu6T, supportsvrActivity.class).get();

        // callB dials the support number through ACTION_VIEW on a tel: URI.
        click(support, R.id.callB);
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:02188776655", dial.getDataString());
        sendSupport(support, R.id.supt2, "lost item");
        // Support sent from the menu is stored on the account rather than on a ride.
        assertEquals("2.0: lost item", server.accounts.get(TestSupport.MOBILE).support.get(0));
    }

    @Test
    public void placesAddRenameAndPickReturnsThePlaceToTheMap() {
        Choose choose = pickupMap();
        Places places = openMenu(choose, R.id.menu3T, Places.class).get();
        // msgT shows while there are no saved places.
        assertTrue(visible(places, R.id.msgT));

        // payb opens a Choose map for picking the new place's location.
        click(places, R.id.payb);
        Choose where = TestSupport.follow(places, Choose.class);
        // The address appears only after the map position has been resolved, so the test waits for
        // it.
        waitFor(() -> !text(where, R.id.addressT).isEmpty());
        String address = text(where, R.id.addressT);
        LatLng at = map(where, R.id.mapfr).getCameraPosition().target;
        click(where, R.id.okB);
        // Robolectric does not deliver activity results, so the chosen place is handed back
        // explicitly.
        handBack(places, where);
        assertEquals(address, rowText(row(places, 0), R.id.addressT));
        // Places are saved as placesC plus numbered keys adN, latN and lngN, with the latitude
        // stored as its String.valueOf text.
        assertEquals(1, settings().getInt("placesC", 0));
        assertEquals(String.valueOf(at.latitude), settings().getString("lat0", ""));

        tapRow(places, 0);
        pickFromPopup(R.id.edit);
        placeEditActivity edit = TestSupport.follow(places, placeEditActivity.class);
        assertEquals(address, text(edit, R.id.desE));
        ((EditText) edit.findViewById(R.id.desE)).setText("  Home ");
        click(edit, R.id.endB);
        handBack(places, edit);
        assertEquals("Home", rowText(row(places, 0), R.id.addressT));
        assertEquals("Home", settings().getString("ad0", ""));

        // Opened from the map, the places screen acts as a picker: tapping a row returns it, and
        // the map shows its name and moves to its latitude.
        tap(choose, PLACES);
        Places pick = TestSupport.follow(choose, Places.class);
        tapRow(pick, 0);
        handBack(choose, pick);
        assertEquals("Home", text(choose, R.id.addressT));
        assertEquals(at.latitude, map(choose, R.id.mapfr).getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void scoreAboutAndShareApp() {
        Choose choose = pickupMap();
        // Score is found by its label, since it is not looked up by id.
        openMenu(choose, TestSupport.byText(choose, SCORE), Score.class);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(DEMO));

        About about = openMenu(choose, R.id.menu7T, About.class).get();
        // The signup button is hidden while AppUtils.aboutUrl is unset. Because the field is
        // static, setting it and reopening About shows the button, which then opens that URL.
        assertFalse(visible(about, R.id.signupB));
        AppUtils.aboutUrl = "http://example.org/signup";
        about = openMenu(choose, R.id.menu7T, About.class).get();
        assertTrue(visible(about, R.id.signupB));
        click(about, R.id.signupB);
        assertEquals("http://example.org/signup", shadowOf(about).getNextStartedActivity().getDataString());

        // The menu must be opened again. menu9T starts a plain-text share whose text contains the
        // package name.
        tap(choose, MENU);
        click(choose, R.id.menu9T);
        Intent share = shadowOf(choose).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.melrevio.denatex"));
        // menu8Click (exit) ends in System.exit(1), which would end the test JVM: not tested.
    }

    @Test
    public void firstGpsFixDropsTheNetworkListenerAndMarksLocationReady() {
        // With both permissions granted, the app starts by listening to the network provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestSupport.startLoggedIn();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        // A network fix moves the position but does not count as a GPS fix.
        fix(lm, LocationManager.NETWORK_PROVIDER, 35.71, 51.41, 0);
        assertEquals(35.71, AppUtils.currentLat, 1e-9);
        assertFalse(AppUtils.gpsFixed);
        // The first GPS fix sets gpsFixed, removes the network listener, and turns 10 m/s into 36
        // km/h (10 × 3.6).
        fix(lm, LocationManager.GPS_PROVIDER, 35.70, 51.40, 10);
        assertEquals(51.40, AppUtils.currentLng, 1e-9);
        assertEquals(36, AppUtils.currentSpeedKmh, 0);
        assertTrue(AppUtils.gpsFixed);
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        // After the GPS fix, a network fix changes nothing, while further GPS fixes still move the
        // position.
        fix(lm, LocationManager.NETWORK_PROVIDER, 36.00, 52.00, 0);
        assertEquals(35.70, AppUtils.currentLat, 1e-9);
        fix(lm, LocationManager.GPS_PROVIDER, 35.72, 51.42, 0);
        assertEquals(35.72, AppUtils.currentLat, 1e-9);
    }

    @Test
    public void coarsePermissionAloneListensToTheNetworkOnly() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // create() alone registers the listeners. With coarse permission only, the network
        // provider is used and the GPS list stays empty.
        Robolectric.buildActivity(CabStart.class).create();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void topUpBelowTheTomanMinimumIsRefusedAndRialIsSentTenfold() {
        BalanceActivity balance = openMenu(pickupMap(), R.id.menu1T, BalanceActivity.class).get();
        waitFor(() -> dialog() != null);
        press(DialogInterface.BUTTON_POSITIVE);
        click(balance, R.id.payb);

        // An empty amount, a non-numeric one and 999 are all refused with a notice naming the 1000
        // minimum, and no gateway screen starts.
        for (String amount : new String[]{"", "abc", "999"}) {
            ((EditText) balance.findViewById(R.id.priceE)).setText(amount);
            click(balance, R.id.bottonB2);
            assertTrue(amount, dialogMessage().contains(" 1000 "));
            press(DialogInterface.BUTTON_POSITIVE);
            assertNull(shadowOf(balance).getNextStartedActivity());
        }
        ((EditText) balance.findViewById(R.id.priceE)).setText("1000");
        click(balance, R.id.bottonB2);
        // 1000 is accepted and sent tenfold as p=10000.0.
        assertEquals(gateway() + "?p=10000.0&id=1001&t=2", shadowOf(balance).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void rialTopUpHasTheHigherMinimumAndOpensTheBrowserWhenNotInternal() {
        // isrial switches to the rial rules, and payinternal false sends payment to an outside
        // browser instead of PayActivity.
        server.flags.put("isrial", true);
        server.flags.put("payinternal", false);
        BalanceActivity balance = openMenu(pickupMap(), R.id.menu1T, BalanceActivity.class).get();
        waitFor(() -> dialog() != null);
        press(DialogInterface.BUTTON_POSITIVE);
        click(balance, R.id.payb);

        ((EditText) balance.findViewById(R.id.priceE)).setText("9999");
        click(balance, R.id.bottonB2);
        // The rial minimum is 10000, so 9999 is refused.
        assertTrue(dialogMessage().contains(" 10000 "));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(balance).getNextStartedActivity());
        ((EditText) balance.findViewById(R.id.priceE)).setText("10000");
        click(balance, R.id.bottonB2);
        Intent browser = shadowOf(balance).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A rial amount is sent as typed, so 10000 becomes p=10000.0, and the URL travels as the
        // intent's data rather than a url extra.
        assertEquals(gateway() + "?p=10000.0&id=1001&t=2", browser.getDataString());
    }

    @Test
    public void supportNeedsADescriptionAndSendsOnlyTheLastCategoryAfterConfirming() throws Exception {
        supportsvrActivity support = openMenu(pickupMap(), R.id.menu6T, supportsvrActivity.class).get();
        EditText description = support.findViewById(R.id.desE);

        // An empty text and a single letter among spaces are both refused with the same notice.
        for (String text : new String[]{"", " x  "}) {
            description.setText(text);
            click(support, R.id.endB);
            assertTrue(dialogMessage().contains(EMPTY_DESCRIPTION));
            press(DialogInterface.BUTTON_POSITIVE);
        }
        // Choosing supr5 after supt1 unchecks the first category, so only the last choice, 5.0, is
        // sent.
        click(support, R.id.supt1);
        click(support, R.id.supr5);
        assertFalse(((RadioButton) support.findViewById(R.id.supr1)).isChecked());
        description.setText("ok");
        click(support, R.id.endB);
        // Declining the confirmation keeps the screen open and sends nothing.
        press(DialogInterface.BUTTON_NEGATIVE);
        idle();
        assertFalse(support.isFinishing());
        assertTrue(server.accounts.get(TestSupport.MOBILE).support.isEmpty());
        click(support, R.id.endB);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(support::isFinishing);
        assertEquals(List.of("5.0: ok"), server.accounts.get(TestSupport.MOBILE).support);
    }

    @Test
    public void placesSurviveInSettingsWhenOneIsMovedAndAnotherDeleted() {
        // Three places saved in the app's own key layout. C's latitude text is checked later to
        // show it is kept unchanged when entries shift.
        settings().edit().putInt("placesC", 3)
                .putString("ad0", "A").putString("lat0", "35.7").putString("lng0", "51.4")
                .putString("ad1", "B").putString("lat1", "35.75").putString("lng1", "51.45")
                .putString("ad2", "C").putString("lat2", "35.8012345678").putString("lng2", "51.5").commit();
        Choose choose = pickupMap();
        Places places = openMenu(choose, R.id.menu3T, Places.class).get();
        assertEquals(3, ((ListView) places.findViewById(R.id.list)).getAdapter().getCount());

        // Row 1 is B, and change opens the map at B's saved latitude, 35.75.
        tapRow(places, 1);
        pickFromPopup(R.id.change);
        Choose where = TestSupport.follow(places, Choose.class);
        idle();
        assertEquals(35.75, map(where, R.id.mapfr).getCameraPosition().target.latitude, 1e-9);
        // Moving the camera to 35.76, 51.46 gives B a new position and address.
        map(where, R.id.mapfr).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.76, 51.46), 14));
        waitFor(() -> !text(where, R.id.addressT).isEmpty());
        click(where, R.id.okB);
        handBack(places, where);
        // Deleting A shifts the rest down. B becomes index 0 with 35.76 and its new address, C
        // becomes index 1 with its latitude text untouched, and placesC drops to 2.
        tapRow(places, 0);
        pickFromPopup(R.id.delete);

        assertEquals(2, settings().getInt("placesC", 0));
        assertEquals("35.76", settings().getString("lat0", ""));
        assertEquals(text(where, R.id.addressT), settings().getString("ad0", ""));
        assertEquals("35.8012345678", settings().getString("lat1", ""));
        // Reopening the screen reads the places back from settings in that same order.
        Places again = openMenu(choose, R.id.menu3T, Places.class).get();
        assertEquals(text(where, R.id.addressT), rowText(row(again, 0), R.id.addressT));
        assertEquals("C", rowText(row(again, 1), R.id.addressT));
        assertEquals(2, ((ListView) again.findViewById(R.id.list)).getAdapter().getCount());
    }

    // ---------------------------------------------------------------- steps

    private Choose pickupMap() {
        // startLoggedIn lands on the pickup map, and idle lets its map and address settle.
        Choose choose = TestSupport.follow(TestSupport.startLoggedIn().get(), Choose.class);
        idle();
        return choose;
    }

    /** Opens the side menu with its button, clicks the entry and starts the screen it opened. */
    private static <T extends Activity> ActivityController<T> openMenu(Choose choose, int entryId, Class<T> screen) {
        return openMenu(choose, choose.findViewById(entryId), screen);
    }

    /**
     * Variant for entries that have no id, such as those found by their text.
     */
    private static <T extends Activity> ActivityController<T> openMenu(Choose choose, View entry, Class<T> screen) {
        tap(choose, MENU);
        assertTrue(visible(choose, R.id.sliderLy));
        // Intents already started are drained so the next one read is the screen this entry
        // opened.
        while (shadowOf(choose).getNextStartedActivity() != null) {
            // screens started earlier, such as the permission request
        }
        clickView(entry);
        // Clicking an entry also closes the side menu.
        assertFalse(visible(choose, R.id.sliderLy));
        Intent next = shadowOf(choose).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // setup runs the new screen through create, start and resume with the intent the app
        // built.
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** Tops up the proposed amount at the gateway, back to the balance screen; the gateway's notice. */
    private String topUp(ActivityController<BalanceActivity> balance) throws Exception {
        click(balance.get(), R.id.payb);
        click(balance.get(), R.id.bottonB2);
        // Pausing here lets the later resume reload the screen as a return from the gateway would.
        balance.pause();
        PayActivity pay = TestSupport.follow(balance.get(), PayActivity.class);
        WebView web = pay.findViewById(R.id.webView1);
        // The WebView loads nothing under Robolectric, so the test fetches the gateway page
        // itself.
        String url = shadowOf(web).getLastLoadedUrl(), html = get(url);
        // Calling onPageFinished directly makes the screen inject the script that passes the
        // page's HTML to HtmlViewer.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.HtmlViewer.showHTML("));
        PayActivity.PaymentResultBridge bridge = (PayActivity.PaymentResultBridge) shadowOf(web).getJavascriptInterface("HtmlViewer");
        Thread script = new Thread(() -> bridge.showHTML(html)); // the WebView calls it on its own thread
        script.start();
        // join makes sure the bridge call has run before the dialog is awaited.
        script.join();
        waitFor(() -> dialog() != null);
        String notice = dialogMessage();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pay.isFinishing());
        balance.resume();
        ListView list = balance.get().findViewById(R.id.list);
        int payments = server.accounts.get(TestSupport.MOBILE).payments.size();
        // The reloaded list must show as many rows as the server has payments before the next
        // top-up starts.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == payments);
        return notice;
    }

    /**
     * Picks the category, fills in the description, confirms, and waits until the screen closes.
     */
    private void sendSupport(supportsvrActivity support, int categoryId, String description) {
        click(support, categoryId);
        ((EditText) support.findViewById(R.id.desE)).setText(description);
        click(support, R.id.endB);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(support::isFinishing);
    }

    /** A finished ride of the seeded account, made through the server's own requests. */
    private int finishedRide() throws Exception {
        JSONObject created = new JSONObject(api(server, "svr2", "t=1&fromlat=35.70&fromlng=51.40&fromAddress=A&tolat=35.72&tolng=51.42&toAddress=B&price=9000"));
        int id = created.getInt("id");
        api(server, "svrchoose", "svrid=" + id + "&driver=102");
        // The pos request for driver 102 is repeated until the reply's status is 5.
        while (new JSONObject(api(server, "pos", "svr=" + id + "&did=102")).getInt("status") != 5) {
        }
        return id;
    }

    private static String get(String url) throws Exception {
        return read(new URL(url).openStream());
    }

    /**
     * Reads the whole stream before decoding it as UTF-8, so a character split across reads stays
     * whole.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private String gateway() {
        // Plain HTTP on this server's port, the same form as the app's payUrl.
        return "http://127.0.0.1:" + server.port() + "/mc/pay/start.php";
    }

    /**
     * Each fix is stamped with the current time, and idle runs the listeners on the main looper
     * before the test reads AppUtils.
     */
    private static void fix(LocationManager lm, String provider, double lat, double lng, float speed) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    /** Hands the closed screen's result back to the screen that started it for a result. */
    private static void handBack(Activity to, Activity from) {
        // Only a finished screen has a final result to hand back.
        assertTrue(from.isFinishing());
        // The started intent identifies the request, so the result reaches the matching
        // onActivityResult.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /**
     * Takes the latest popup, the one a row tap just showed, and calls its item listener directly,
     * as a menu selection would.
     */
    private static void pickFromPopup(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    private static void tapRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        list.performItemClick(row(activity, position), position, position);
        idle();
    }

    /**
     * Builds a fresh view for the position from the adapter, so its texts reflect the adapter's
     * current data.
     */
    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A missing entry fails here with an assertion rather than a NullPointerException.
     */
    private static void clickView(View view) {
        assertNotNull(view);
        view.performClick();
        idle();
    }

}
