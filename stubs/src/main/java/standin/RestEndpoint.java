// Part of the stand-in for Azure Event Hubs and Service Bus (see StandIn): their REST endpoint.
// POST /<entity>/messages (one message, or a batch as application/vnd.microsoft.servicebus.json),
// POST /<entity>/messages/head (peek-lock) and DELETE /<entity>/messages/<id>/<lockToken>.
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

class RestEndpoint {

    private static final ObjectMapper JSON = new ObjectMapper();

    static void start(StandIn standIn, SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(standIn, exchange);
            } catch (Exception e) {
                answer(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8), null);
            }
        });
        server.start();
    }

    private static void handle(StandIn standIn, HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!standIn.authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "Unauthorized".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String namespace = exchange.getRequestHeaders().getFirst("Host").split("\\.")[0];
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String entity = namespace + "/" + path[0];
        MessageStore store = standIn.store;
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.length == 2 && path[1].equals("messages")) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/vnd.microsoft.servicebus.json")) {
                for (Map<String, Object> item : JSON.readValue(body, new TypeReference<List<Map<String, Object>>>() {})) {
                    Object itemBody = item.containsKey("Body") ? item.get("Body") : item.get("body");
                    Map<String, Object> properties = new HashMap<>();
                    for (String key : new String[] {"BrokerProperties", "UserProperties"}) {
                        if (item.get(key) instanceof Map) {
                            properties.putAll((Map<String, Object>) item.get(key));
                        }
                    }
                    store.add(entity, String.valueOf(itemBody).getBytes(StandardCharsets.UTF_8), properties);
                }
            } else {
                // Every request header except Authorization, BrokerProperties included, is stored
                // as one plain string property, whereas Service Bus parses the BrokerProperties
                // header as JSON and applies fields such as MessageId to the message.
                Map<String, Object> properties = new HashMap<>();
                exchange.getRequestHeaders().forEach((name, values) -> {
                    if (!name.equalsIgnoreCase("Authorization")) {
                        properties.put(name, values.get(0).replaceAll("^\"(.*)\"$", "$1"));
                    }
                });
                store.add(entity, body, properties);
            }
            answer(exchange, 201, new byte[0], null);
        } else if (method.equals("POST") && path.length == 3 && path[2].equals("head")) {
            // This answers at once when the queue is empty, unlike Service Bus, which waits up to
            // the request's timeout parameter for a message. The lock taken here also never
            // lapses, whereas Service Bus releases it after the queue's lock duration.
            MessageStore.StoredMessage message = store.lock(entity);
            if (message == null) {
                answer(exchange, 204, null, null);
                return;
            }
            Map<String, Object> brokerProperties = new HashMap<>(message.properties);
            brokerProperties.put("MessageId", message.messageId);
            brokerProperties.put("SequenceNumber", message.sequenceNumber);
            brokerProperties.put("LockToken", message.lockToken);
            answer(exchange, 201, message.body, JSON.writeValueAsString(brokerProperties));
        } else if (method.equals("DELETE") && path.length == 4) {
            boolean deleted = store.delete(entity, path[2], path[3]);
            answer(exchange, deleted ? 200 : 404, new byte[0], null);
        } else {
            answer(exchange, 404, new byte[0], null);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body, String brokerProperties) throws IOException {
        if (brokerProperties != null) {
            exchange.getResponseHeaders().add("BrokerProperties", brokerProperties);
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
