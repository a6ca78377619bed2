// Stand-in for the analytics SDK's collection server (FYDataConfig's and FYDataServerConfig's URLs),
// which can't be had. It listens on 127.0.0.1 and a free port; a run reaches it as the JVM's HTTP
// and HTTPS proxy (http.proxyHost/Port, https.proxyHost/Port), so the code's URLs stay as they are.
// A CONNECT is tunnelled to its HTTPS side, which shows the key pair in collection-server.p12 that
// the build makes with keytool; any other request goes to its HTTP side. It records each request
// with its values and answers /config with the crashReportSwitch that it was started with.
package com.obdavex.android.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CollectionServer {

    /** Each request's form values, with its URL's scheme, host and path under "scheme", "host" and "path". */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Holds the stand-in's key pair and trusts it: a client that is to reach the HTTPS side uses it. */
    public final SSLContext sslContext;
    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket proxy;

    public CollectionServer(final String crashReportSwitch) throws IOException, GeneralSecurityException {
        HttpHandler handler = exchange -> {
            URI uri = exchange.getRequestURI();
            Map<String, String> values = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            values.put("scheme", exchange instanceof HttpsExchange ? "https" : "http");
            values.put("host", uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host"));
            values.put("path", uri.getPath());
            requests.add(values);
            reply(exchange, 200, "/config".equals(uri.getPath())
                    ? "{\"crashReportSwitch\":\"" + crashReportSwitch + "\"}" : "{\"result\":0}");
        };
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = CollectionServer.class.getResourceAsStream("/collection-server.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "standin".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        secureServer.createContext("/", handler);
        secureServer.start();
        proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> forward(client));
            }
        });
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    /** Passes one proxy connection on to the HTTPS side for a CONNECT, else to the HTTP side. */
    private void forward(Socket client) throws IOException {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            InetSocketAddress side = connect ? secureServer.getAddress() : server.getAddress();
            try (Socket target = new Socket(side.getAddress(), side.getPort())) {
                if (connect) {
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    target.getOutputStream().write(head.toByteArray());
                }
                Thread back = daemon(() -> copy(target, client));
                copy(client, target);
                back.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void copy(Socket from, Socket to) throws IOException {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } finally {
            if (!to.isClosed()) {
                to.shutdownOutput();
            }
        }
    }

    private interface Job {
        void run() throws IOException;
    }

    private static Thread daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the connection closed
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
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
