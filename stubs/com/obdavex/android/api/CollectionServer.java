// Stand-in for the analytics SDK's collection server (FYDataConfig's and FYDataServerConfig's URLs),
// which can't be had. It listens on 127.0.0.1 and a free port; a run reaches it as the JVM's HTTP
// proxy (http.proxyHost, http.proxyPort), so the code's URLs stay as they are and the request's
// absolute URI tells the host and path. It records each request with its values and answers
// /config with the crashReportSwitch that it was started with.
package com.obdavex.android.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionServer {

    /** Each request's form values, with its URL's host and path under "host" and "path". */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final HttpServer server;

    public CollectionServer(final String crashReportSwitch) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            Map<String, String> values = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            values.put("host", uri.getHost());
            values.put("path", uri.getPath());
            requests.add(values);
            reply(exchange, 200, "/config".equals(uri.getPath())
                    ? "{\"crashReportSwitch\":\"" + crashReportSwitch + "\"}" : "{\"result\":0}");
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Decodes a form body or query string into its values. */
    public static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    public static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
