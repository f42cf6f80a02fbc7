/*
 * Stand-in for the Coupa REST API (Coupa can't be had here). It serves HTTPS for
 * tenant-test.example with the key store stubs/tenant-test.p12 and listens on localhost as the
 * HTTP proxy that the jobs' proxy_hostname/proxy_port point at: each CONNECT is piped to the
 * HTTPS side. Its records are kept in memory, loaded at start from a JSON file of collections:
 *   GET  /api/<collection>?k=v&k[gt]=v    the records that match every filter
 *   GET  /api/<collection>/<id>           one record (404 when there is none)
 *   PUT  /api/<collection>/<id>           merges the body into the record
 *   POST /api/<collection>                adds the body with a new id
 * A supplier's /addresses are its remit-to-addresses, served the same way.
 * Usage: CoupaStub [data file, default stubs/coupa-data.json] [proxy port, default 3128]
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CoupaStub {
    private static final String REMIT = "remit-to-addresses";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final JSONObject data;
    private final HttpsServer https;
    private final ServerSocket proxy;

    public CoupaStub(String dataFile, int proxyPort) throws Exception {
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        for (Object supplier : collection("suppliers")) {
            ((JSONObject) supplier).putIfAbsent(REMIT, new JSONArray());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/tenant-test.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/api/", this::handle);
        https.start();
        proxy = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
        new Thread(this::acceptTunnels).start();
    }

    public static void main(String[] args) throws Exception {
        String dataFile = args.length > 0 ? args[0] : "stubs/coupa-data.json";
        int proxyPort = args.length > 1 ? Integer.parseInt(args[1]) : 3128;
        new CoupaStub(dataFile, proxyPort);
        System.out.println("Coupa stand-in: " + dataFile + ", proxy on localhost:" + proxyPort);
    }

    public void stop() throws IOException {
        proxy.close();
        https.stop(0);
    }

    private JSONArray collection(String name) {
        if (!data.containsKey(name)) {
            data.put(name, new JSONArray());
        }
        return data.getJSONArray(name);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        JSONArray list = collection(path[0]);
        JSONObject record = null;
        for (int i = 1; i < path.length; i += 2) {
            record = find(list, path[i]);
            if (record == null) {
                send(exchange, 404, "{\"errors\":{\"warnings\":[\"No " + path[i - 1] + " with id " + path[i] + "\"]}}");
                return;
            }
            if (i + 1 < path.length) {
                list = record.getJSONArray("addresses".equals(path[i + 1]) ? REMIT : path[i + 1]);
            }
        }
        boolean atList = path.length % 2 == 1;
        if ("GET".equals(method)) {
            send(exchange, 200, JSON.toJSONString(atList ? filter(list, exchange.getRequestURI().getQuery()) : record));
            return;
        }
        JSONObject body = JSON.parseObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
        body.remove("id");
        if ("POST".equals(method) && atList) {
            long id = 0;
            for (Object o : list) {
                id = Math.max(id, ((JSONObject) o).getLongValue("id"));
            }
            body.put("id", id + 1);
            list.add(body);
            send(exchange, 201, JSON.toJSONString(body));
        } else if ("PUT".equals(method) && !atList) {
            merge(record, body);
            send(exchange, 200, JSON.toJSONString(record));
        } else {
            send(exchange, 405, "{\"errors\":{\"warnings\":[\"" + method + " is not served here\"]}}");
        }
    }

    private static JSONObject find(JSONArray list, String id) {
        for (Object o : list) {
            if (id.equals(((JSONObject) o).getString("id"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Keeps the records that match each k=v (equal) and k[gt]=v (greater) of the query. */
    private static JSONArray filter(JSONArray list, String query) {
        JSONArray found = new JSONArray();
        for (Object o : list) {
            boolean matches = true;
            // Every query param counts as a field filter here, so offset and limit match fields
            // instead of paging, and all matches come back in one answer. Coupa returns at most 50
            // records per call and pages with offset.
            for (String param : query == null ? new String[0] : query.split("&")) {
                String[] kv = param.split("=", 2);
                if (param.isEmpty()) {
                    continue;
                } else if (kv[0].endsWith("[gt]")) {
                    String value = ((JSONObject) o).getString(kv[0].substring(0, kv[0].length() - "[gt]".length()));
                    matches &= value != null && value.compareTo(kv.length > 1 ? kv[1] : "") > 0;
                } else {
                    matches &= String.valueOf(((JSONObject) o).get(kv[0])).equals(kv.length > 1 ? kv[1] : "");
                }
            }
            if (matches) {
                found.add(o);
            }
        }
        return found;
    }

    private static void merge(JSONObject into, JSONObject from) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object old = into.get(entry.getKey());
            if (old instanceof JSONObject && entry.getValue() instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) entry.getValue());
            } else {
                into.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + json);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client)).start();
            } catch (IOException ex) {
                // closed by stop()
            }
        }
    }

    /** Answers a CONNECT and pipes the tunnel to the HTTPS side. */
    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes());
                client.close();
                return;
            }
            Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            new Thread(() -> pipe(server, client)).start();
            pipe(client, server);
        } catch (IOException ex) {
            System.out.println("tunnel: " + ex);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try (Socket a = from; Socket b = to) {
            InputStream in = a.getInputStream();
            OutputStream out = b.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ex) {
            // the other side closed the tunnel
        }
    }
}
