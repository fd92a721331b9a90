/*
 * Checks the app's first screen, CabStart, against a local StandInServer started before each test
 * and stopped after it. The tests show that settings and fonts load and login is requested for a
 * result, that a device with only Wi-Fi still logs in, and that a saved login fills the car types
 * and leads on to Choose.
 */
package com.melrevio.denatex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stop(server);
    }

    @Test
    public void startLoadsSettingsAndFontsThenOpensLogin() {
        // Only create runs, so the checks see what onCreate did: the server address points at the
        // local server's port, a font is loaded, shAdded is set, and LoginActivity is requested
        // with code 1.
        CabStart start = Robolectric.buildActivity(CabStart.class).create().get();

        assertEquals("127.0.0.1:" + server.port(), AppUtils.serverIp);
        assertNotNull(AppUtils.fontTitle);
        assertTrue(AppUtils.prefs.getBoolean("shAdded", false));
        ShadowActivity.IntentForResult login = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
    }

    @Test
    public void wifiOnlyDeviceLogsIn() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the mobile network and reporting Wi-Fi as connected shows that login does not
        // need a mobile connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestSupport.startLoggedIn();

        assertEquals(TestSupport.MOBILE, AppUtils.userId);
    }

    @Test
    public void savedLoginFillsCarTypesAndOpensPickupMap() {
        ActivityController<CabStart> cab = TestSupport.startLoggedIn();

        // At least two car types arrive, each with its address; following CabStart then reaches
        // Choose with pageType 1.
        assertTrue(AppUtils.ids.length > 1);
        assertEquals(AppUtils.ids.length, AppUtils.addresses.length);
        Choose choose = TestSupport.follow(cab.get(), Choose.class);
        assertEquals(1, choose.pageType);
    }
}
