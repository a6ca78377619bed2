/*
 * Drives the FYData SDK through the real AppActivity start and checks what reaches the collection
 * server: activation details, player calls in order, batched events, crash reports switched by the
 * server's config, argument checks, and resending after a failed post. Each test counts requests
 * from the list's size when it begins, because the server and its list live for the whole run.
 */
package com.obdavex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.feimi.android.dreamcraft.AppActivity;
import com.feimi.android.dreamcraft.StandIns;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FYDataTest {

    private final CollectionServer server = StandIns.collection;
    private final FYData fyData = FYData.getInstance();
    private ActivityController<AppActivity> controller;

    private Map<String, String> activation;

    /** Starts AppActivity and waits for the requests its start sends. */
    @Before
    public void start() {
        // Both the activation and a /config request carrying the app id and channel id must arrive
        // first, so each test starts after FYData's start-up traffic.
        int from = server.requests.size();
        controller = StandIns.launch();
        activation = await(from, "activity");
        StandIns.await(() -> server.requests.stream().skip(from).anyMatch(r -> "/config".equals(r.get("path"))
                && "dreamcraft".equals(r.get("app_id")) && "googleplay".equals(r.get("channel_id"))));
    }

    @After
    public void stop() {
        // Some tests point the proxy elsewhere; restoring it here keeps later tests on the shared
        // server.
        StandIns.useCollectionServer(server.getPort());
        controller.destroy();
    }

    private Map<String, String> await(int from, String kind) {
        return StandIns.awaitRequest(server, from, kind);
    }

    private List<String> kinds(CollectionServer server, int from) {
        // Requests without a kind, such as the /config request, are dropped, which leaves the
        // SDK's request kinds in arrival order.
        return server.requests.subList(from, server.requests.size()).stream()
                .map(request -> request.get("kind")).filter(kind -> kind != null).collect(Collectors.toList());
    }

    @Test
    public void startSendsTheActivationWithTheDeviceDetails() {
        // The SDK's URL is reached through the proxy, so scheme and host are the ones the SDK
        // named.
        assertEquals("https", activation.get("scheme"));
        assertEquals("api.dc.analytics.example", activation.get("host"));
        assertEquals("dreamcraft-key", activation.get("app_key"));
        assertEquals(DeviceInfo.getDeviceUUID(controller.get()), activation.get("device_id"));
        assertEquals(Build.VERSION.RELEASE, activation.get("os_version"));
        assertEquals(DeviceInfo.getDeviceModel(), activation.get("device_model"));
        assertTrue(activation.get("resolution").matches("\\d+\\*\\d+"));
    }

    @Test
    public void playerCallsArriveWithTheirValues() {
        int from = server.requests.size();
        fyData.doCreatUser("u1", "alice");
        fyData.doCreateRole("s1", "hero", "1");
        fyData.doLogin("s1", "hero", "1");
        fyData.doUpdateRole("2");
        fyData.doLogout();
        // Logout comes last, so once it arrives the single send thread has posted all five calls.
        await(from, "logout");
        // The order matches the calls because each request is stored before its send is queued,
        // and sends walk the store in order.
        assertEquals(List.of("create_user", "create_role", "login", "update_role", "logout"), kinds(server, from));
        assertEquals("alice", await(from, "create_user").get("username"));
        assertEquals("hero", await(from, "create_role").get("game_role"));
        assertEquals("s1", await(from, "login").get("game_server"));
        assertEquals("2", await(from, "update_role").get("game_role_level"));
    }

    @Test
    public void eventsGoOutAtTenOrByTheTimerWhileTheSessionIsActive() throws Exception {
        // holding FYData keeps its own 60 s timer out of the test
        synchronized (fyData) {
            int from = server.requests.size();
            for (int i = 0; i < 10; i++) {
                fyData.doRecordEvent("tap", Map.of("n", String.valueOf(i)));
            }
            // Ten recorded events produce one events request without any timer tick, and it
            // carries all ten in recording order: the tenth has n = 9.
            JSONArray events = new JSONArray(await(from, "events").get("events"));
            assertEquals(10, events.length());
            assertEquals("9", events.getJSONObject(9).getJSONObject("segmentation").getString("n"));

            from = server.requests.size();
            fyData.doRecordEvent("tap", null);
            // A single event goes out only when the timer ticks.
            fyData.onTimer();
            assertEquals(1, new JSONArray(await(from, "events").get("events")).length());

            controller.pause();
            fyData.doRecordEvent("paused", null);
            fyData.onTimer();
            controller.resume();
            // Counting from after resume shows that the paused tick sent nothing, because the
            // first events request after this point still starts with the event recorded while
            // paused.
            from = server.requests.size();
            fyData.onTimer();
            assertEquals("paused", new JSONArray(await(from, "events").get("events")).getJSONObject(0).getString("key"));

            from = server.requests.size();
            // Fifteen ticks in the active session are expected to produce a resume request.
            for (int i = 0; i < 15; i++) {
                fyData.onTimer();
            }
            await(from, "resume");
        }
    }

    @Test
    public void crashIsReportedOnceAndNotWhenTheServerTurnsItOff() throws Exception {
        // A server made with "0" answers the config so that crash reporting turns off, as the wait
        // below confirms.
        CollectionServer off = new CollectionServer("0");
        StandIns.useCollectionServer(off.getPort());
        controller.destroy();
        controller = StandIns.launch();
        StandIns.await(() -> !FYDataServerConfig.getInstance().getCrashReportSwitch());
        crash();
        // Requests leave in stored order, so once this logout arrives, any crash request stored
        // earlier would already have arrived.
        fyData.doLogout();
        StandIns.awaitRequest(off, 0, "logout");
        assertTrue(!kinds(off, 0).contains("crash"));

        StandIns.useCollectionServer(server.getPort());
        controller.destroy();
        controller = StandIns.launch();
        StandIns.await(() -> FYDataServerConfig.getInstance().getCrashReportSwitch());
        int from = server.requests.size();
        crash();
        crash();
        fyData.doLogout();
        await(from, "logout");
        assertEquals(1, kinds(server, from).stream().filter("crash"::equals).count());
        Map<String, String> report = await(from, "crash");
        assertEquals(IllegalStateException.class.getName(), report.get("crash_name"));
        assertEquals("boom", report.get("crash_reason"));
        // The stack holds this class's name because the exception is thrown in a lambda defined
        // here.
        assertTrue(report.get("crash_stack").contains("FYDataTest"));
    }

    /**
     * The exception escapes a fresh thread, so it goes to the default uncaught handler,
     * CrashHandler; join returns only after that handler has run on the dying thread.
     */
    private static void crash() throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
    }

    @Test
    public void startNeedsAppIdAppKeyAndChannelId() {
        FYDataInitInfo info = new FYDataInitInfo();
        // The info is never complete, so every call here is rejected: first with no values, then
        // without appKey, then without channelId.
        assertThrows(IllegalArgumentException.class, () -> fyData.start(RuntimeEnvironment.getApplication(), info));
        info.setAppId("dreamcraft");
        assertThrows(IllegalArgumentException.class, () -> fyData.start(RuntimeEnvironment.getApplication(), info));
        info.setAppKey("dreamcraft-key");
        assertThrows(IllegalArgumentException.class, () -> fyData.start(RuntimeEnvironment.getApplication(), info));
    }

    @Test
    public void requestThatCouldNotBeSentGoesOutWithTheNext() throws Exception {
        int from = server.requests.size();
        // Port 0 asks for any free port; this socket accepts the SDK's connection and closes it
        // without a reply, so the post fails.
        try (ServerSocket noAnswer = new ServerSocket(0)) {
            StandIns.useCollectionServer(noAnswer.getLocalPort());
            fyData.doLogin("s9", "hero", "1");
            // accept blocks until the SDK has connected, so the failed attempt happens before the
            // proxy goes back to the shared server.
            noAnswer.accept().close();
        }
        StandIns.useCollectionServer(server.getPort());
        fyData.doLogout();
        await(from, "logout");
        // The stored login goes out before logout, in one later send.
        assertEquals(List.of("login", "logout"), kinds(server, from));
        assertEquals("s9", await(from, "login").get("game_server"));
    }
}
