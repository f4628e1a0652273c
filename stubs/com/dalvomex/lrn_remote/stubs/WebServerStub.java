// Stand-in for the web server behind https://app.demo.iot.example: an HTTP server on 127.0.0.1
// with its own table of nodes, answering /web/getCode and /web/getFirmware from that table.
// start() sets the system property that RetrofitClient reads, so the app talks to it.
package com.dalvomex.lrn_remote.stubs;

import com.dalvomex.lrn_remote.communication.RetrofitClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class WebServerStub {
    public static class Node {
        String devEui;
        String nfcKey;
        String nfcPassword;
        String configKey;
        boolean nfcEnabled = true;
        String firmwareVersion;
        byte[] firmwareImage;
    }

    private final Map<String, Node> nodes = new HashMap<>();
    private HttpServer server;

    public Node addNode(String devEui, String nfcKey, String nfcPassword, String configKey) {
        Node node = new Node();
        node.devEui = devEui;
        node.nfcKey = nfcKey;
        node.nfcPassword = nfcPassword;
        node.configKey = configKey;
        synchronized (nodes) {
            nodes.put(devEui, node);
        }
        return node;
    }

    public void removeNode(String devEui) {
        synchronized (nodes) {
            nodes.remove(devEui);
        }
    }

    public void setNfcEnabled(String devEui, boolean enabled) {
        node(devEui).nfcEnabled = enabled;
    }

    public void offerFirmware(String devEui, String version, byte[] image) {
        Node node = node(devEui);
        node.firmwareVersion = version;
        node.firmwareImage = image;
    }

    private Node node(String devEui) {
        synchronized (nodes) {
            return nodes.get(devEui);
        }
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/web/getCode/", this::getCode);
        server.createContext("/web/getFirmware/", this::getFirmware);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(RetrofitClient.SERVER_PROPERTY, url);
        return url;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(RetrofitClient.SERVER_PROPERTY);
    }

    /** /web/getCode/{nodeEUI}/{nodeAuthKey}: code 0 with the keys, 1 unknown node or key, 2 NFC off. */
    private void getCode(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Node node = path.length == 5 ? node(path[3]) : null;
        String body;
        if (node == null || !node.nfcKey.equals(path[4])) {
            body = "{\"response\":{\"code\":\"1\"}}";
        } else if (!node.nfcEnabled) {
            body = "{\"response\":{\"code\":\"2\"}}";
        } else {
            body = "{\"response\":{\"code\":\"0\",\"nfcPassword\":\"" + node.nfcPassword
                    + "\",\"configKey\":\"" + node.configKey + "\"}}";
        }
        send(exchange, 200, body);
    }

    /** /web/getFirmware/{nodeEUI}/{currentVersion}: flag 1 with another version than the node's. */
    private void getFirmware(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Node node = path.length == 5 ? node(path[3]) : null;
        if (node == null) {
            send(exchange, 404, "{\"error\":\"unknown node\"}");
        } else if (node.firmwareVersion == null || node.firmwareVersion.equals(path[4])) {
            send(exchange, 200, "{\"response\":{\"flag\":0}}");
        } else {
            send(exchange, 200, "{\"response\":{\"flag\":1,\"version\":\"" + node.firmwareVersion
                    + "\",\"firmware\":\"" + Base64.getEncoder().encodeToString(node.firmwareImage) + "\"}}");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
