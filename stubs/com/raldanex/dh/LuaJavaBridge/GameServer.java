// Stand-in for the game's server, which is not rebuilt here. It listens on 127.0.0.1 and a free
// port. /register takes the push registration GET: it records the values and answers 200 when
// d_regid is given, 400 when not. /verify takes payment verification: it answers 0 for an order
// (orderId) not seen before and credits it, 1 for one already credited, 2 for purchase data that it
// cannot read.
package com.raldanex.dh.LuaJavaBridge;

import com.obdavex.android.api.CollectionServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GameServer {

    public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<String> credited = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/register", exchange -> {
            Map<String, String> values = CollectionServer.form(exchange.getRequestURI().getRawQuery());
            registrations.add(values);
            String regId = values.get("d_regid");
            CollectionServer.reply(exchange, regId != null && !regId.isEmpty() ? 200 : 400, "");
        });
        server.createContext("/verify", exchange -> {
            Map<String, String> values = CollectionServer.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            CollectionServer.reply(exchange, 200, String.valueOf(credit(values.get("signedData"))));
        });
        server.start();
    }

    private synchronized int credit(String signedData) {
        String orderId;
        try {
            orderId = new JSONObject(signedData == null ? "" : signedData).getString("orderId");
        } catch (JSONException e) {
            return 2;
        }
        if (credited.contains(orderId)) {
            return 1;
        }
        credited.add(orderId);
        return 0;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
