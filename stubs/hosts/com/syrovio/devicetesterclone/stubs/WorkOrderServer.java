/*
 * Stands in for the work-order REST server that AuthAPI and UserAPI call (POST login, GET valid,
 * GET user, GET and POST orders, GET clients), on 127.0.0.1:3000. Users, clients and the first
 * orders come from stubs/hosts/workorders.json (read relative to the project root); tokens and new
 * orders live in memory for the server's life, so a token from an earlier run is no longer valid.
 */
package com.syrovio.devicetesterclone.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WorkOrderServer {
    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> users = new HashMap<>(); // token -> user
    private int lastOrderId;

    public static WorkOrderServer start() throws IOException {
        return new WorkOrderServer();
    }

    private WorkOrderServer() throws IOException {
        data = new JsonParser().parse(Files.readString(Paths.get("stubs/hosts/workorders.json"))).getAsJsonObject();
        for (JsonElement order : data.getAsJsonArray("orders")) {
            lastOrderId = Math.max(lastOrderId, order.getAsJsonObject().get("workOrder_id").getAsInt());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 3000), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        JsonElement body = new JsonParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (route.equals("POST /login")) {
            login(exchange, body);
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject user = auth == null ? null : users.get(auth.replaceFirst("^Bearer ", ""));
        if (user == null) {
            send(exchange, 401, message("Invalid or expired token"));
            return;
        }
        switch (route) {
            case "GET /valid":
                send(exchange, 200, message("Token is valid"));
                break;
            case "GET /user":
                JsonObject found = new JsonObject();
                found.add("user_id", user.get("user_id"));
                found.add("role", user.get("role"));
                send(exchange, 200, found);
                break;
            case "GET /orders": // the user's orders, oldest first
                JsonArray orders = new JsonArray();
                for (JsonElement order : data.getAsJsonArray("orders")) {
                    if (order.getAsJsonObject().get("user_id").equals(user.get("user_id"))) {
                        orders.add(order);
                    }
                }
                send(exchange, 200, orders);
                break;
            case "POST /orders":
                if (!body.isJsonObject()) {
                    send(exchange, 400, message("A work order is required"));
                    break;
                }
                JsonObject order = body.getAsJsonObject();
                order.addProperty("workOrder_id", ++lastOrderId);
                order.add("user_id", user.get("user_id"));
                data.getAsJsonArray("orders").add(order);
                send(exchange, 201, order);
                break;
            case "GET /clients":
                send(exchange, 200, data.get("clients"));
                break;
            default:
                send(exchange, 404, message("No such route: " + route));
        }
    }

    private void login(HttpExchange exchange, JsonElement body) throws IOException {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (body.isJsonObject() && user.get("username").equals(body.getAsJsonObject().get("username"))
                    && user.get("password").equals(body.getAsJsonObject().get("password"))) {
                String token = UUID.randomUUID().toString();
                users.put(token, user);
                send(exchange, 200, new JsonPrimitive(token)); // the token as a JSON string
                return;
            }
        }
        send(exchange, 401, message("Wrong username or password"));
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    private static void send(HttpExchange exchange, int code, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
