/*
 * Robolectric tests of the sign-in screen against a StandInServer that is started before each test
 * and stopped after it. They cover registering, verifying a texted code, logging in, resetting a
 * forgotten password, and how the login reply fills AppUtils and the saved settings. Each test
 * launches CabStart, follows it to the LoginActivity it opens, types into its fields through
 * TestSupport helpers, and then checks both the server's account records and what the app stored.
 * The server's flags map shapes its replies, so flags must be set before openLogin or
 * startLoggedIn sends the request.
 */
package com.melrevio.denatex;

import static com.melrevio.denatex.TestSupport.MOBILE;
import static com.melrevio.denatex.TestSupport.PASSWORD;
import static com.melrevio.denatex.TestSupport.api;
import static com.melrevio.denatex.TestSupport.click;
import static com.melrevio.denatex.TestSupport.dialog;
import static com.melrevio.denatex.TestSupport.dialogMessage;
import static com.melrevio.denatex.TestSupport.follow;
import static com.melrevio.denatex.TestSupport.press;
import static com.melrevio.denatex.TestSupport.settings;
import static com.melrevio.denatex.TestSupport.text;
import static com.melrevio.denatex.TestSupport.type;
import static com.melrevio.denatex.TestSupport.visible;
import static com.melrevio.denatex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The ten-digit form that AppUtils.normalizePhone gives for 09121234567, 989121234567 and
     * 0989121234567. It is also the key in server.accounts, where no account exists for it until a
     * test registers one.
     */
    static final String NEW_MOBILE = "9121234567";
    /**
     * Toast text the app shows after the server has resent the activation code; it is compared
     * whole, so it must match the app's string exactly.
     */
    static final String RESENT = "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u062c\u062f\u062f\u0627 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f";

    /**
     * The address of this test's server as host:port, the same form the app stores in its ip1 and
     * ip2 settings and in AppUtils.serverIp.
     */
    StandInServer server;
    String host;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // The server picks its port when it starts, so the address is rebuilt for every test.
        host = "127.0.0.1:" + server.port();
    }

    @After
    public void tearDown() {
        TestSupport.stop(server);
    }

    /** Launches the app (CabStart) and opens the LoginActivity it starts. */
    private static LoginActivity openLogin() {
        // setup() runs create, start and resume, and that start is what makes CabStart open the
        // login screen that follow then builds.
        ActivityController<CabStart> cab = Robolectric.buildActivity(CabStart.class).setup();
        return follow(cab.get(), LoginActivity.class);
    }

    /** Submits the screen and waits for the server's answer shown as a dialog. */
    private static String submitForDialog(LoginActivity login) {
        click(login, R.id.signupB);
        waitFor(() -> dialog() != null);
        String message = dialogMessage();
        // The dialog is dismissed so the screen is ready for the next step, and any later dialog
        // is a new one.
        press(DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    private String post(String op, String data) {
        return AppUtils.httpPost("https://" + host + "/mc/cu/" + op + ".php", data, 0);
    }

    /** A registration waiting for its code on the server, and the settings the app keeps after it. */
    private void pendingRegistration() {
        post("reg", "m=" + NEW_MOBILE + "&p=abcdef&name=Sara");
        // Status 2 is the value the app stores after a registration, and it makes openLogin show
        // the code field (verifyL) instead of the signup form.
        settings().edit().putString("m", NEW_MOBILE).putString("p", "abcdef").putInt("status", 2).commit();
    }

    // ---- jobs

    @Test
    public void registerSendsTheFormAndAsksForTheCode() {
        LoginActivity login = openLogin();
        // A fresh install shows the signup form, including the name field.
        assertTrue(visible(login, R.id.nameL));

        type(login, R.id.name, "Sara");
        // Typed with a leading 0, yet the server stores the account under the normalized
        // NEW_MOBILE.
        type(login, R.id.phone, "09121234567");
        type(login, R.id.pass, "abcdef");
        click(login, R.id.signupB);
        // The reply does not arrive within the click, so the test polls until the code field
        // shows.
        waitFor(() -> visible(login, R.id.verifyL));

        StandInServer.Account a = server.accounts.get(NEW_MOBILE);
        assertEquals("Sara", a.name);
        assertEquals("abcdef", a.password);
        assertNotNull(a.code);
        assertFalse(visible(login, R.id.passL));
        assertEquals(NEW_MOBILE, settings().getString("m", ""));
        // Status 2 marks a registration that is waiting for its code. Verifying sets it to 0, and
        // a password reset sets it to 1.
        assertEquals(2, settings().getInt("status", 0));
    }

    @Test
    public void registrationWithoutTheSmsCheckGoesStraightIn() {
        // With smsverify off, the server marks the account verified at registration, so the app
        // logs straight in and the login screen finishes.
        server.flags.put("smsverify", false);
        LoginActivity login = openLogin();
        type(login, R.id.name, "Sara");
        type(login, R.id.phone, NEW_MOBILE);
        type(login, R.id.pass, "abcdef");
        click(login, R.id.signupB);
        waitFor(login::isFinishing);

        assertTrue(server.accounts.get(NEW_MOBILE).verified);
        assertTrue(AppUtils.ids.length > 1);
        assertEquals(NEW_MOBILE, AppUtils.userId);
    }

    @Test
    public void resentCodeVerifiesTheMobileAndLogsIn() {
        pendingRegistration();
        LoginActivity login = openLogin();
        assertTrue(visible(login, R.id.verifyL));
        assertTrue(visible(login, R.id.loginLink));

        // With a registration pending, loginLink asks whether to resend the code, and the positive
        // button confirms.
        click(login, R.id.loginLink);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> RESENT.equals(ShadowToast.getTextOfLatestToast()));
        // sends counts only resends: the registration itself leaves it at 0, and this resend makes
        // it 1.
        assertEquals(1, server.accounts.get(NEW_MOBILE).sends);
        // The code is read from the server's record and then typed in as a user would.
        String code = server.accounts.get(NEW_MOBILE).code;

        type(login, R.id.verify, code);
        click(login, R.id.signupB);
        waitFor(login::isFinishing);

        assertTrue(server.accounts.get(NEW_MOBILE).verified);
        assertEquals(NEW_MOBILE, AppUtils.userId);
        assertEquals(5, AppUtils.ids.length);
        // Once the code is accepted, the status goes back to 0.
        assertEquals(0, settings().getInt("status", -1));
    }

    @Test
    public void typedLoginFillsTheAppShowsTheNoticeAndOffersTheNewVersion() {
        // These flags are set before the login so its reply carries a notice, a newer version 2.0
        // and two server addresses.
        server.flags.put("msgfrombase", "hello");
        server.flags.put("version", 2.0);
        server.flags.put("ip1", "127.0.0.1:1");
        server.flags.put("ip2", "127.0.0.1:2");
        LoginActivity login = openLogin();
        click(login, R.id.loginLink);
        // loginLink switches the form to plain login, which hides the name field.
        assertFalse(visible(login, R.id.nameL));

        type(login, R.id.phone, "09120000001");
        type(login, R.id.pass, PASSWORD);
        // The msgfrombase notice is shown first. Dismissing it leads to the new-version offer and
        // does not close the screen.
        assertEquals("hello", submitForDialog(login));
        assertFalse(login.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);   // download the new version

        assertTrue(login.isFinishing());
        Intent download = shadowOf(login).getNextStartedActivity();
        // Other screens can be started before the download, so started intents are skipped until
        // the ACTION_VIEW one.
        while (download != null && !Intent.ACTION_VIEW.equals(download.getAction())) {
            download = shadowOf(login).getNextStartedActivity();
        }
        assertTrue(download.getData().toString().endsWith(".apk"));
        assertEquals("https", download.getData().getScheme());
        // The values below all come from the server's login reply for the seeded account.
        assertEquals(1001, AppUtils.passengerId);
        assertEquals(4, AppUtils.titles.length);
        assertEquals(5, AppUtils.addresses.length);
        assertEquals(1200.0, AppUtils.kmPrices[0], 0);
        assertEquals("02188776655", AppUtils.pendingQuery);
        assertEquals("http://" + host + "/mc/pay/start.php", AppUtils.payUrl);
        assertEquals("\u062a\u0648\u0645\u0627\u0646", AppUtils.currencyName);
        assertTrue(AppUtils.payInternal);
        assertTrue(AppUtils.isSearching);
        assertEquals(MOBILE, settings().getString("m", ""));
        assertEquals(PASSWORD, settings().getString("p", ""));
        // Both addresses from the reply are saved for the next start.
        assertEquals("127.0.0.1:1", settings().getString("ip1", ""));
        assertEquals("127.0.0.1:2", settings().getString("ip2", ""));
    }

    @Test
    public void forgotPasswordSendsANewOneAndShowsTheLogin() {
        // The seeded password is kept so the test can show that the reset really changed it.
        String old = server.accounts.get(MOBILE).password;
        LoginActivity login = openLogin();
        // forgotLink hides the password field and leaves only the mobile number.
        click(login, R.id.forgotLink);
        assertFalse(visible(login, R.id.passL));

        type(login, R.id.phone, "09120000001");
        click(login, R.id.signupB);
        // Success brings the password field back so the user can log in with the new password.
        waitFor(() -> visible(login, R.id.passL));

        // forgots counts resets per account; at 3, the server refuses any more (see
        // forgotRefusesBadUnknownAndTooOftenNumbers).
        assertEquals(1, server.accounts.get(MOBILE).forgots);
        assertNotEquals(old, server.accounts.get(MOBILE).password);
        assertEquals("\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f",
                ShadowToast.getTextOfLatestToast());
        // A reset leaves the status at 1.
        assertEquals(1, settings().getInt("status", 0));
    }

    @Test
    public void openRideOnTheServerIsRestoredInTheRideScreen() throws Exception {
        // A ride is created and given driver 102 through the server's own requests. The logged-in
        // start then finds an open ride and opens ServiceActivity instead of the pickup map.
        int id = new JSONObject(api(server, "svr2", "t=1&fromlat=35.70&fromlng=51.40&tolat=35.72&tolng=51.42"
                + "&fromAddress=a&toAddress=b&price=20000")).getInt("id");
        api(server, "svrchoose", "svrid=" + id + "&driver=102");

        ActivityController<CabStart> cab = TestSupport.startLoggedIn();
        ServiceActivity ride = follow(cab.get(), ServiceActivity.class);

        StandInServer.Driver d = server.drivers.get(102);
        // The screen shows the assigned driver's name and plate as the server records them.
        assertTrue(text(ride, R.id.nameT).contains(d.name));
        assertEquals(d.plate, text(ride, R.id.pelakT));
        waitFor(() -> server.services.get(id).step > 0);   // the ride screen follows this ride
        // end the ride so its polling stops
        api(server, "cancel", "svr=" + id);
        waitFor(() -> !AppUtils.tripActive);
    }

    // ---- rules

    @Test
    public void signupChecksAndServerRefusals() {
        // A leading 0, 98 or 098 is stripped down to the ten digits, and the bare ten digits pass
        // unchanged.
        assertEquals(NEW_MOBILE, AppUtils.normalizePhone("09121234567"));
        assertEquals(NEW_MOBILE, AppUtils.normalizePhone("989121234567"));
        assertEquals(NEW_MOBILE, AppUtils.normalizePhone("0989121234567"));
        assertEquals(NEW_MOBILE, AppUtils.normalizePhone(NEW_MOBILE));

        LoginActivity login = openLogin();
        type(login, R.id.name, "Sara");
        type(login, R.id.pass, "abcdef");
        // Nine digits, a number that does not start with 9, and a + prefix are each refused on the
        // device with the mobile error.
        for (String bad : new String[]{"912123456", "8121234567", "+989121234567"}) {
            type(login, R.id.phone, bad);
            click(login, R.id.signupB);
            assertTrue(bad, visible(login, R.id.mobErr));
        }
        type(login, R.id.phone, "09121234567");
        // A five-character password is too short. The mobile error must now be gone, because the
        // number is valid.
        type(login, R.id.pass, "abcde");
        click(login, R.id.signupB);
        assertTrue(visible(login, R.id.passEr));
        assertFalse(visible(login, R.id.mobErr));
        type(login, R.id.pass, "abcdef");
        // A one-letter name is refused.
        type(login, R.id.name, "S");
        click(login, R.id.signupB);
        assertTrue(visible(login, R.id.nameEr));
        type(login, R.id.name, "Sara");
        // A password containing non-Latin letters is refused with a dialog rather than a field
        // error.
        type(login, R.id.pass, "abc\u062f\u0647\u062f");
        click(login, R.id.signupB);
        assertNotNull(dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        // Only the account the server starts with exists, which shows that none of the refused
        // forms was sent.
        assertEquals(1, server.accounts.size());   // nothing reached the server

        type(login, R.id.pass, "abcdef");
        type(login, R.id.phone, MOBILE);   // already registered and verified: -1
        // For an already verified number the server answers -1, and the app shows loginregfail.
        assertEquals(login.getString(R.string.loginregfail), submitForDialog(login));
        post("reg", "m=" + NEW_MOBILE + "&p=abcdef&name=Sara");
        // With regs at 4, the next registration gets -2, the too-often refusal, and the signup
        // form stays on screen.
        server.accounts.get(NEW_MOBILE).regs = 4;   // registered too often: -2
        type(login, R.id.phone, NEW_MOBILE);
        assertTrue(submitForDialog(login).contains("\u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631"));
        assertTrue(visible(login, R.id.nameL));
    }

    @Test
    public void verifyRefusesBadWrongAndExpiredCodes() {
        pendingRegistration();
        StandInServer.Account a = server.accounts.get(NEW_MOBILE);
        LoginActivity login = openLogin();
        // A five-digit code, a ten-digit code and a code with a letter are caught on the device:
        // verifyEr shows and codeTries stays 0.
        for (String bad : new String[]{"12345", "1234567890", "12345a"}) {
            type(login, R.id.verify, bad);
            click(login, R.id.signupB);
            assertTrue(bad, visible(login, R.id.verifyEr));
        }
        assertEquals(0, a.codeTries);

        // Choosing between two six-digit values guarantees a code that differs from the real one.
        type(login, R.id.verify, a.code.equals("111111") ? "222222" : "111111");
        assertEquals("\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a",
                submitForDialog(login));
        // Every wrong code that reaches the server is counted in codeTries.
        assertEquals(1, a.codeTries);

        // Moving the issue time 11 minutes back puts the real code past its validity. Even the
        // correct code is then refused, and the account stays unverified.
        a.codeIssuedAt -= 11 * 60_000L;
        type(login, R.id.verify, a.code);
        assertTrue(submitForDialog(login).contains("\u0645\u0646\u0642\u0636\u06cc"));
        assertFalse(a.verified);
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginRefusalsWrongPasswordTooManyTriesAndUnverified() {
        LoginActivity login = openLogin();
        click(login, R.id.loginLink);
        type(login, R.id.phone, MOBILE);
        type(login, R.id.pass, "654321");
        // A wrong password returns loginfail, raises failedLogins to 1, and keeps the password
        // field on screen.
        assertEquals(login.getString(R.string.loginfail), submitForDialog(login));
        assertEquals(1, server.accounts.get(MOBILE).failedLogins);
        assertTrue(visible(login, R.id.passL));

        // At 5 failed logins, the server refuses even the correct password.
        server.accounts.get(MOBILE).failedLogins = 5;
        type(login, R.id.pass, PASSWORD);
        assertTrue(submitForDialog(login).contains("\u062a\u0639\u062f\u0627\u062f \u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642"));

        // A registered but unverified number is refused, and the screen switches to the code
        // field.
        post("reg", "m=" + NEW_MOBILE + "&p=abcdef&name=Sara");
        type(login, R.id.phone, NEW_MOBILE);
        type(login, R.id.pass, "abcdef");
        assertTrue(submitForDialog(login).contains("\u062a\u0627\u064a\u064a\u062f \u0646\u0634\u062f\u0647"));
        assertTrue(visible(login, R.id.verifyL));
        assertFalse(visible(login, R.id.passL));
    }

    @Test
    public void forgotRefusesBadUnknownAndTooOftenNumbers() {
        LoginActivity login = openLogin();
        click(login, R.id.forgotLink);
        // A nine-digit number starting with 8 is refused on the device.
        type(login, R.id.phone, "812345678");
        click(login, R.id.signupB);
        assertTrue(visible(login, R.id.mobErr));

        type(login, R.id.phone, NEW_MOBILE);
        // The server refuses a number it has no account for.
        assertTrue(submitForDialog(login).contains("\u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647"));
        // With forgots at 3, the server refuses another reset and leaves the password as it was.
        server.accounts.get(MOBILE).forgots = 3;
        type(login, R.id.phone, MOBILE);
        assertTrue(submitForDialog(login).contains("\u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0646\u0645\u06cc \u062f\u0647\u062f"));
        assertEquals(PASSWORD, server.accounts.get(MOBILE).password);
        assertFalse(visible(login, R.id.passL));
    }

    @Test
    public void loginReplyPointsTableAndKeptServerOrder() {
        // The assertions below expect this string to yield two trail entries, the second at 35.78,
        // 51.42 with speed 2.
        server.flags.put("points", "1-35.7-51.4--x-y-a-b-c-2-35.78-51.42");
        // The :n: number of each line puts its price at index n-1 of a nine-entry list, with
        // unused slots holding "-". So :1: lands at index 0, :3: at index 2, and index 1 stays
        // "-".
        server.flags.put("pointprices", ":1:[1-2]5000\r\n:3:[1-3]7000");
        server.flags.put("isrial", true);
        server.flags.put("ip1", "127.0.0.1:1");
        server.flags.put("ip2", host);   // the app already talks to the second server: keep it first
        TestSupport.startLoggedIn();

        assertEquals(2, AppUtils.locationTrail.size());
        assertEquals(35.78, AppUtils.locationTrail.get(1).getLatitude(), 1e-9);
        assertEquals(51.42, AppUtils.locationTrail.get(1).getLongitude(), 1e-9);
        assertEquals(2f, AppUtils.locationTrail.get(1).getSpeed(), 0);
        assertEquals(9, AppUtils.pointPrices.size());
        assertEquals("[1-2]5000", AppUtils.pointPrices.get(0));
        assertEquals("-", AppUtils.pointPrices.get(1));
        assertEquals("[1-3]7000", AppUtils.pointPrices.get(2));
        assertEquals("\u0631\u064a\u0627\u0644", AppUtils.currencyName);
        // Because ip2 was the server in use, it is saved as ip1, and the old ip1 becomes ip2.
        assertEquals(host, settings().getString("ip1", ""));
        assertEquals("127.0.0.1:1", settings().getString("ip2", ""));
    }

    @Test
    public void serverMovedIsSavedAndUsedOnTheNextStart() throws Exception {
        // A second HTTPS server with the same TLS setup, whose only reply is {pp:host}: the answer
        // that moves the app to host.
        HttpsServer mover = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mover.setHttpsConfigurator(new HttpsConfigurator(StandInServer.tls()));
        mover.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] body = ("{pp:" + host + "}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        mover.start();
        try {
            // The saved first address points at the mover and a login is saved, so the start
            // contacts the mover.
            settings().edit().putString("ip1", "127.0.0.1:" + mover.getAddress().getPort()).putString("ip2", "127.0.0.1:2")
                    .putString("m", MOBILE).putString("p", PASSWORD).commit();
            openLogin();
            waitFor(() -> dialog() != null);   // "restart the app" (its button exits, so it is not pressed)
        } finally {
            mover.stop(0);
        }
        // The new address replaces ip1. ip2 is stored as an empty string rather than removed,
        // which the default x would otherwise reveal.
        assertEquals(host, settings().getString("ip1", ""));
        assertEquals("", settings().getString("ip2", "x"));

        // create() alone is enough for CabStart to read the saved address into AppUtils.serverIp.
        Robolectric.buildActivity(CabStart.class).create();
        assertEquals(host, AppUtils.serverIp);
    }

    @Test
    public void silentFirstServerSwapsToTheBackupAndSavesTheSwap() throws Exception {
        String closed;
        // Binding port 0 gets a free port. The socket closes at the end of the try, leaving a port
        // that refuses connections.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = "127.0.0.1:" + s.getLocalPort();
        }
        // The unreachable address goes first and the working server second.
        settings().edit().putString("ip1", closed).putString("ip2", host).commit();

        ActivityController<CabStart> cab = TestSupport.startLoggedIn();

        // When the first address fails, the working one becomes serverIp and the failed one
        // becomes backupIp, and the swap is saved in that order.
        assertEquals(host, AppUtils.serverIp);
        assertEquals(closed, AppUtils.backupIp);
        assertEquals(host, settings().getString("ip1", ""));
        assertEquals(closed, settings().getString("ip2", ""));
        // Despite the failed address, the start still reaches the pickup map, Choose.
        follow(cab.get(), Choose.class);
    }
}
