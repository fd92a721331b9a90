package com.melrevio.denatex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsSettingsAndFontsThenOpensLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.melrevio.denatex.settings", Context.MODE_PRIVATE)
                .edit().putString("ip1", "127.0.0.1:9").putString("ip2", "127.0.0.1:8").commit();
        CabStart start = Robolectric.buildActivity(CabStart.class).create().get();

        assertEquals("127.0.0.1:9", AppUtils.serverIp);
        assertEquals("127.0.0.1:8", AppUtils.backupIp);
        assertNotNull(AppUtils.fontTitle);
        assertTrue(AppUtils.prefs.getBoolean("shAdded", false));
        ShadowActivity.IntentForResult login = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
    }
}
