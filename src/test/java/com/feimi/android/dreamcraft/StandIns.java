/*
 * Creates one collection server and one game server per test JVM when the class first loads, and
 * routes every HTTP and HTTPS connection to the collection server through proxy settings. Tests
 * start AppActivity with launch and then poll with await or awaitRequest, so background sends can
 * finish while main-looper work still runs.
 */
package com.feimi.android.dreamcraft;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Looper;

import com.obdavex.android.api.CollectionServer;
import com.raldanex.dh.LuaJavaBridge.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/** The stand-in servers, started once for the run, and waits that let the main looper run. */
public class StandIns {

    public static final CollectionServer collection;
    public static final GameServer game;

    static {
        try {
            collection = new CollectionServer("1");
            game = new GameServer();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Because of the proxy, requests reach this server whatever host their URL names, and the
        // server records the scheme and host they asked for.
        useCollectionServer(collection.getPort());
        // HTTPS connections reach this server through the proxy, so the default socket factory
        // must accept its TLS certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(collection.sslContext.getSocketFactory());
    }

    /** Points the analytics SDK's URLs at this machine, as a JVM's HTTP and HTTPS proxy setting. */
    public static void useCollectionServer(int port) {
        // The JDK's default proxy selector reads these properties for each new connection, so a
        // port change redirects later requests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /**
     * Starts AppActivity. Robolectric's ActivityManager gives no memory info for the app's process, so
     * it lists only another process: DeviceInfo.getAppMemory's thread then has nothing to read.
     */
    public static ActivityController<AppActivity> launch() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setProcesses(List.of(new ActivityManager.RunningAppProcessInfo("other.process", 1, null)));
        // setup drives the activity through create, start and resume, so both onCreate and
        // onResume have run when this returns.
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds, about every 20 ms; each round idles the main looper so
        // callbacks posted there run between checks.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /** Waits for the first request of this kind that the collection server gets at or after index from. */
    public static Map<String, String> awaitRequest(CollectionServer server, int from, String kind) {
        // A one-element array lets the lambda hand its match out; locking server.requests keeps
        // the server's thread from changing the list while the sub-list is read.
        Map<String, String>[] found = new Map[1];
        await(() -> {
            synchronized (server.requests) {
                for (Map<String, String> request : server.requests.subList(from, server.requests.size())) {
                    if (kind.equals(request.get("kind"))) {
                        found[0] = request;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }
}
