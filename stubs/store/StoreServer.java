/*
 * Stand-in for the store's servers (product lookup, checkout-complete recommendations,
 * read-discount price rules): a JDK HttpServer on 127.0.0.1 whose answers are computed
 * from the data file it is given.
 */
package store;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class StoreServer {
    private static final Gson GSON = new Gson();

    private final JsonObject data;
    private final HttpServer server;

    private StoreServer(JsonObject data, HttpServer server) {
        this.data = data;
        this.server = server;
    }

    public static StoreServer start(File dataFile, int port) throws IOException {
        JsonObject data;
        try (Reader r = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StoreServer s = new StoreServer(data, http);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        File file = new File(args.length > 0 ? args[0] : "stubs/store/store-data.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        System.out.println(start(file, port).baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/products") && method.equals("GET")) {
                products(ex, q);
            } else if (path.equals("/recommendations") && method.equals("GET")) {
                recommendations(ex, q);
            } else if (path.equals("/read-discount") && method.equals("POST")) {
                readDiscount(ex, q);
            } else {
                send(ex, 404, error("not found"));
            }
        } catch (Exception e) {
            send(ex, 500, error(String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    // GET /products?variant_id=ID
    private void products(HttpExchange ex, Map<String, String> q) throws IOException {
        String variantId = q.get("variant_id");
        JsonArray result = new JsonArray();
        for (JsonElement p : data.getAsJsonArray("products")) {
            JsonObject product = p.getAsJsonObject();
            for (JsonElement v : product.getAsJsonArray("variantList")) {
                if (v.getAsJsonObject().get("id").getAsString().equals(variantId)) {
                    JsonObject out = obj("product_id", product.get("product_id"));
                    out.add("title", product.get("title"));
                    JsonArray variants = new JsonArray();
                    variants.add(v);
                    out.add("variantList", variants);
                    result.add(out);
                    break;
                }
            }
        }
        send(ex, 200, result);
    }

    // GET /recommendations?page=PAGE&product_id=PID
    private void recommendations(HttpExchange ex, Map<String, String> q) throws IOException {
        for (JsonElement e : data.getAsJsonArray("recommendations")) {
            JsonObject rec = e.getAsJsonObject();
            if (rec.get("page").getAsString().equals(q.get("page"))
                    && rec.get("product_id").getAsString().equals(q.get("product_id"))) {
                JsonArray items = new JsonArray();
                for (JsonElement id : rec.getAsJsonArray("product_ids")) {
                    JsonObject product = findProduct(id.getAsString());
                    if (product == null) continue;
                    JsonObject item = obj("title", product.get("title"));
                    item.add("price", product.getAsJsonArray("variantList").get(0).getAsJsonObject().get("price"));
                    items.add(item);
                }
                send(ex, 200, obj("items", items));
                return;
            }
        }
        send(ex, 404, error("no recommendations"));
    }

    // POST /read-discount?store=STORE  body {"json_data":{"discount_data":"<code>"}}
    private void readDiscount(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!data.get("store").getAsString().equals(q.get("store"))) {
            send(ex, 404, error("unknown store"));
            return;
        }
        String code = discountCode(ex.getRequestBody());
        if (code == null) {
            send(ex, 400, error("missing json_data.discount_data"));
            return;
        }
        JsonArray ruleEdges = new JsonArray();
        for (JsonElement r : data.getAsJsonArray("price_rules")) {
            JsonObject rule = r.getAsJsonObject();
            boolean matches = false;
            JsonArray codeEdges = new JsonArray();
            for (JsonElement c : rule.getAsJsonArray("codes")) {
                matches |= c.getAsString().equalsIgnoreCase(code);
                codeEdges.add(node(obj("code", c)));
            }
            if (matches) {
                JsonObject ruleNode = obj("target", rule.get("target"));
                ruleNode.add("discountCodes", obj("edges", codeEdges));
                ruleEdges.add(node(ruleNode));
            }
        }
        send(ex, 200, obj("data", obj("shop", obj("priceRules", obj("edges", ruleEdges)))));
    }

    private static String discountCode(InputStream body) throws IOException {
        try {
            String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            JsonObject jsonData = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("json_data");
            JsonElement code = jsonData == null ? null : jsonData.get("discount_data");
            return code == null || !code.isJsonPrimitive() ? null : code.getAsString();
        } catch (RuntimeException e) { // malformed or non-object body
            return null;
        }
    }

    private JsonObject findProduct(String productId) {
        for (JsonElement p : data.getAsJsonArray("products")) {
            if (p.getAsJsonObject().get("product_id").getAsString().equals(productId)) return p.getAsJsonObject();
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject node(JsonElement value) { return obj("node", value); }

    private static JsonObject error(String message) { return obj("error", new JsonPrimitive(message)); }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
