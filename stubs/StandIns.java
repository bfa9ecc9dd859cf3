// Stand-in for two outside services this machine can't reach, run as `java stubs/StandIns.java [port]`
// from the project folder (port 12111 by default, as payment.properties expects):
// - Stripe's API, the /v1 paths that stripe-java 5.53.0 calls: customers, charges and events, kept in memory.
//   A billing stand-in: every charge stays "pending". Only a test's own call,
//   POST /test/charges/{charge id}/settle?status=succeeded|failed, settles it and answers the new event's id.
// - The purchasing-power-parity discount API, GET /api/v1/deals/discount/?pd_identifier=..&ip_address=..,
//   answered from stubs/parity-deals.csv.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class StandIns {
    static final Map<String, Map<String, Object>> customers = new HashMap<>();
    static final Map<String, Map<String, Object>> charges = new HashMap<>();
    static final Map<String, String> events = new HashMap<>();
    /** Ids are numbered on from the start time, so that they differ from one run to the next. */
    static long lastId = System.currentTimeMillis();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12111;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, error(e.toString()));
            }
        });
        server.start();
        System.out.println("Stand-ins for Stripe and the parity discount API on port " + port);
    }

    /**
     * No API key is read from the request, while Stripe's API answers 401 to a call without a
     * valid secret key.
     */
    static synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String[] parts = route.split("/");
        if (route.equals("GET /api/v1/deals/discount/")) {
            boolean identified = params.containsKey("pd_identifier");
            send(exchange, identified ? 200 : 400, identified ? deal(params.get("ip_address")) : error("pd_identifier is required"));
        } else if (route.equals("POST /v1/customers")) {
            Map<String, Object> customer = object("cus_" + ++lastId, "customer");
            customer.put("email", params.get("email"));
            // default_source keeps the token string itself, whereas Stripe's API turns a source
            // token into a card and stores the card's id.
            customer.put("default_source", params.get("source"));
            customers.put((String) customer.get("id"), customer);
            send(exchange, 200, json(customer));
        } else if (route.equals("POST /v1/charges")) {
            Map<String, Object> customer = customers.get(params.get("customer"));
            // A charge here needs a known customer with a source, while Stripe's API also accepts
            // a source token alone, with no customer.
            if (customer == null || customer.get("default_source") == null) {
                send(exchange, 400, error("No such customer with a card: " + params.get("customer")));
                return;
            }
            long number = ++lastId;
            Map<String, Object> charge = object("ch_" + number, "charge");
            charge.put("amount", Long.parseLong(params.get("amount")));
            charge.put("currency", params.get("currency"));
            charge.put("description", params.get("description"));
            charge.put("customer", customer.get("id"));
            charge.put("created", System.currentTimeMillis() / 1000);
            charge.put("balance_transaction", "txn_" + number);
            charge.put("receipt_email", customer.get("email"));
            charge.put("status", "pending");
            charges.put((String) charge.get("id"), charge);
            recordEvent("charge.pending", charge);
            send(exchange, 200, json(charge));
        } else if (route.startsWith("GET /v1/events/")) {
            String event = events.get(parts[parts.length - 1]);
            send(exchange, event == null ? 404 : 200, event == null ? error("No such event") : event);
        } else if (route.matches("POST /test/charges/[^/]+/settle")) {
            Map<String, Object> charge = charges.get(parts[3]);
            String status = params.get("status");
            if (charge == null || !"pending".equals(charge.get("status")) || !List.of("succeeded", "failed").contains(status)) {
                send(exchange, 400, error("Only a pending charge settles, as succeeded or failed"));
                return;
            }
            charge.put("status", status);
            send(exchange, 200, recordEvent("charge." + status, charge));
        } else {
            send(exchange, 404, error("Unknown path " + route));
        }
    }

    static Map<String, Object> object(String id, String type) {
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("id", id);
        object.put("object", type);
        return object;
    }

    /** Records the event with a copy of the charge as it is now, and returns the event's id. */
    static String recordEvent(String type, Map<String, Object> charge) {
        Map<String, Object> event = object("evt_" + ++lastId, "event");
        event.put("type", type);
        event.put("created", System.currentTimeMillis() / 1000);
        event.put("data", Map.of("object", new LinkedHashMap<>(charge)));
        events.put((String) event.get("id"), json(event));
        return (String) event.get("id");
    }

    /** The deal of the first row of parity-deals.csv whose IP prefix starts the address, or {} for none. */
    static String deal(String ip) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs", "parity-deals.csv"))) {
            String[] row = line.split(",");
            if (line.startsWith("#") || ip == null || !ip.startsWith(row[0])) continue;
            Map<String, Object> deal = new LinkedHashMap<>();
            deal.put("countryCode", row[1]);
            deal.put("country", row[2]);
            deal.put("discountPercentage", row[3]);
            deal.put("couponCode", row[4]);
            return json(deal);
        }
        return "{}";
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    static String json(Map<String, ?> map) {
        StringJoiner out = new StringJoiner(",", "{", "}");
        map.forEach((key, value) -> out.add("\"" + key + "\":" + (value instanceof Map ? json((Map<String, ?>) value)
                : value instanceof String ? "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : value)));
        return out.toString();
    }

    static String error(String message) {
        return json(Map.of("error", Map.of("type", "invalid_request_error", "message", message)));
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
