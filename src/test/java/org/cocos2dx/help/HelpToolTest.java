/*
 * Tests, under Robolectric, HelpTool's device-info string, its time-zone offset and its push
 * registration against the game server that StandIns.game runs. Registration reads the static
 * LuaJavaBridge.mSid and mGcmURL, so stop resets both after every test and destroys the activity
 * only if that test launched one. Because the server's registrations list lives for the whole run,
 * requests are counted from its size when a test starts.
 */
package org.cocos2dx.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.feimi.android.dreamcraft.AppActivity;
import com.feimi.android.dreamcraft.StandIns;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obdavex.android.api.DeviceInfo;
import com.raldanex.dh.LuaJavaBridge.LuaJavaBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HelpToolTest {

    private ActivityController<AppActivity> controller;

    @After
    public void stop() {
        LuaJavaBridge.mSid = "";
        LuaJavaBridge.mGcmURL = "";
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void deviceInfoGivesItsFieldsInOrder() {
        controller = StandIns.launch();
        String[] fields = HelpTool.GetDeviceInfo().split("@");

        assertEquals(12, fields.length);
        assertEquals("versionCode:1", fields[0]);
        assertEquals(Build.DEVICE, fields[1]);
        assertEquals(Build.MANUFACTURER, fields[2]);
        assertEquals(Build.VERSION.RELEASE, fields[3]);
        // Screen size as digits, '*', digits, for example "1080*1920".
        assertTrue(fields[4].matches("\\d+\\*\\d+"));
        assertTrue(fields[5].startsWith(HelpTool.getAvailMemory() + "/MemTotal:"));
        assertEquals("sdk:35", fields[6]);
        assertTrue(fields[7].startsWith("zone:") && fields[8].startsWith("country:") && fields[9].startsWith("language:"));
        // The advertising id is a fresh random value each run, so only its presence is checked.
        assertTrue(fields[10].matches("adId:.+"));
        assertEquals("DeviceId:" + DeviceInfo.getDeviceUUID(controller.get()), fields[11]);
    }

    @Test
    public void timeZoneIsTheRawOffsetInWholeHours() {
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            // GMT+05:30 is 19,800,000 ms, or 5.5 hours, and gives "5"; GMT-03:30 gives "-3" rather
            // than "-4", so the cut goes toward zero.
            assertEquals("5", HelpTool.getTimeZone());
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
            assertEquals("-3", HelpTool.getTimeZone());
        } finally {
            // The default zone is JVM-wide, so it is put back even when an assertion fails.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void registerNotifySavesTheTokenOnlyAfterTheServerAccepts() throws Exception {
        List<Map<String, String>> registrations = StandIns.game.registrations;
        int from = registrations.size();
        LuaJavaBridge.mSid = "7";
        LuaJavaBridge.mGcmURL = StandIns.game.url("/register");
        // Launching the activity starts a registration by itself, so mSid and mGcmURL must be set
        // beforehand.
        controller = StandIns.launch();
        SharedPreferences prefs = controller.get().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // FirebaseInstanceId gives one token for the whole run, the same one the app sent.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token appears in MyPrefsFile only once the server has accepted it.
        StandIns.await(() -> token.equals(prefs.getString("Reg_Token", null)));
        assertEquals(from + 1, registrations.size());
        assertEquals(token, registrations.get(from).get("d_regid"));
        assertEquals("7", registrations.get(from).get("d_android_server_id"));

        // a URL that already carries a query: the server finds no d_regid and answers 400
        prefs.edit().clear().commit();
        LuaJavaBridge.mGcmURL = StandIns.game.url("/register?");
        HelpTool.registerNotify();
        StandIns.await(() -> registrations.size() == from + 2);
        // A 400 saves nothing, so there is no event to wait for; the pause gives the reply's
        // handling time to finish before the check.
        Thread.sleep(200);
        StandIns.await(() -> true);
        assertNull(prefs.getString("Reg_Token", null));

        LuaJavaBridge.mSid = "";
        // With an empty sid no request reaches the server, so the count stays at from + 2.
        HelpTool.registerNotify();
        Thread.sleep(200);
        StandIns.await(() -> true);
        assertEquals(from + 2, registrations.size());
    }
}
