// Part of the stand-in for Azure Event Hubs and Service Bus (see StandIn): their AMQP endpoint
// (AMQPS, 127.0.0.1:5671), on the proton-j engine, with only what the library's clients use:
// SASL PLAIN (a key name and its key) or ANONYMOUS with a token put on "$cbs"; "$management" READ of
// a hub or a partition; receiving links on a queue (an accepted delivery removes the message) and
// on "<hub>/ConsumerGroups/<group>/Partitions/<n>" (events after the offset of the link's selector
// filter, kept after delivery).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.DescribedType;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.MessageAnnotations;
import org.apache.qpid.proton.amqp.messaging.Source;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.Collector;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sasl;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.message.Message;

class AmqpEndpoint {

    private static final Pattern PARTITION = Pattern.compile("(.+)/ConsumerGroups/(.+)/Partitions/(\\d+)");
    private static final Pattern OFFSET = Pattern.compile("x-opt-offset\\s*(>=|>)\\s*'(-?\\d+)'");

    static void start(StandIn standIn, SSLContext tls) throws IOException {
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(5671, 50, InetAddress.getByName("127.0.0.1"));
        // the azure-eventhubs client offers only anonymous cipher suites, where Java's settings allow them
        List<String> suites = new ArrayList<>(List.of(server.getEnabledCipherSuites()));
        Stream.of(server.getSupportedCipherSuites()).filter(suite -> suite.contains("_anon_")).forEach(suites::add);
        server.setEnabledCipherSuites(suites.toArray(new String[0]));
        // these clients' TLS engines predate TLS 1.3, and their handshakes stall on it now and then
        server.setEnabledProtocols(new String[] {"TLSv1.2"});
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> new AmqpEndpoint(standIn).serve(socket), "amqp-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "amqp-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** What a receiving link reads: a queue, or one partition of a hub from an offset on. */
    private static class LinkState {
        String entity;
        Integer partition;
        long afterOffset = -1;
        List<MessageStore.StoredMessage> unsettled = new ArrayList<>();
    }

    private final StandIn standIn;
    private final MessageStore store;
    private final Transport transport = Proton.transport();
    private final Connection connection = Proton.connection();
    private final Collector collector = Proton.collector();
    private final Sasl sasl = transport.sasl();
    private final Map<String, Sender> replyLinks = new HashMap<>();
    private final List<Sender> readers = new ArrayList<>();
    private boolean saslDone;
    private boolean authorized;
    private String namespace;
    private long tags;

    private AmqpEndpoint(StandIn standIn) {
        this.standIn = standIn;
        this.store = standIn.store;
        sasl.server();
        sasl.setMechanisms("PLAIN", "ANONYMOUS");
        connection.collect(collector);
        transport.bind(connection);
    }

    private void serve(Socket socket) {
        try (socket) {
            // the handshake first, without the polling timeout, which it can't resume after
            ((SSLSocket) socket).startHandshake();
            socket.setSoTimeout(20);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[65536];
            while (!transport.isClosed()) {
                int read;
                try {
                    read = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    read = 0;
                }
                if (read < 0) {
                    transport.close_tail();
                    break;
                }
                for (int done = 0; done < read; ) {
                    ByteBuffer tail = transport.tail();
                    int length = Math.min(tail.remaining(), read - done);
                    tail.put(buffer, done, length);
                    transport.process();
                    done += length;
                }
                authenticate();
                handleEvents();
                deliver();
                int pending;
                while ((pending = transport.pending()) > 0) {
                    byte[] bytes = new byte[pending];
                    transport.head().get(bytes);
                    out.write(bytes);
                    transport.pop(pending);
                }
                out.flush();
            }
        } catch (Exception e) {
            // the peer went away
        } finally {
            for (Sender reader : readers) {
                ((LinkState) reader.getContext()).unsettled.forEach(store::unlock);
            }
        }
    }

    private void authenticate() {
        String[] mechanisms = sasl.getRemoteMechanisms();
        if (saslDone || mechanisms.length == 0) {
            return;
        }
        saslDone = true;
        if (mechanisms[0].equals("ANONYMOUS")) {
            sasl.done(Sasl.SaslOutcome.PN_SASL_OK);
            return;
        }
        byte[] response = new byte[sasl.pending()];
        sasl.recv(response, 0, response.length);
        String[] plain = new String(response, StandardCharsets.UTF_8).split("\0");
        authorized = mechanisms[0].equals("PLAIN") && plain.length == 3 && plain[2].equals(standIn.keys.get(plain[1]));
        sasl.done(authorized ? Sasl.SaslOutcome.PN_SASL_OK : Sasl.SaslOutcome.PN_SASL_AUTH);
    }

    private void handleEvents() throws IOException {
        Event event;
        while ((event = collector.peek()) != null) {
            switch (event.getType()) {
                case CONNECTION_REMOTE_OPEN:
                    String host = connection.getRemoteHostname() != null ? connection.getRemoteHostname() : sasl.getHostname();
                    namespace = host.split("\\.")[0];
                    connection.setContainer("standin");
                    connection.open();
                    break;
                case CONNECTION_REMOTE_CLOSE:
                    connection.close();
                    break;
                case SESSION_REMOTE_OPEN:
                    event.getSession().open();
                    break;
                case SESSION_REMOTE_CLOSE:
                    event.getSession().close();
                    break;
                case LINK_REMOTE_OPEN:
                    open(event.getLink());
                    break;
                case LINK_REMOTE_CLOSE:
                case LINK_REMOTE_DETACH:
                    readers.remove(event.getLink());
                    event.getLink().close();
                    break;
                case DELIVERY:
                    delivered(event.getDelivery());
                    break;
                default:
                    break;
            }
            collector.pop();
        }
    }

    private void open(Link link) {
        link.setSource(link.getRemoteSource());
        link.setTarget(link.getRemoteTarget());
        link.setProperties(link.getRemoteProperties());
        if (link instanceof Receiver) {
            link.open();
            ((Receiver) link).flow(100);
            return;
        }
        String address = ((Source) link.getRemoteSource()).getAddress();
        if (address.equals("$cbs") || address.equals("$management")) {
            replyLinks.put(address, (Sender) link);
            link.open();
            return;
        }
        link.open();
        if (!authorized) {
            link.setCondition(new ErrorCondition(Symbol.valueOf("amqp:unauthorized-access"), "no valid token for " + address));
            link.close();
            return;
        }
        LinkState state = new LinkState();
        Matcher partition = PARTITION.matcher(address);
        if (partition.matches()) {
            state.entity = namespace + "/" + partition.group(1);
            state.partition = Integer.valueOf(partition.group(3));
            // Only an x-opt-offset selector is read. A link filtered by enqueued time or by
            // sequence number, which Event Hubs also accepts, reads here from the start of the
            // partition.
            Map<Symbol, Object> filters = ((Source) link.getRemoteSource()).getFilter();
            if (filters != null) {
                for (Object filter : filters.values()) {
                    Object selector = filter instanceof DescribedType ? ((DescribedType) filter).getDescribed() : filter;
                    Matcher offset = OFFSET.matcher(String.valueOf(selector));
                    if (offset.find()) {
                        state.afterOffset = Long.parseLong(offset.group(2)) - (offset.group(1).equals(">=") ? 1 : 0);
                    }
                }
            }
        } else {
            state.entity = namespace + "/" + address;
        }
        link.setContext(state);
        readers.add((Sender) link);
    }

    /** Sends each reader what it has credit for. */
    private void deliver() {
        for (Sender reader : readers) {
            LinkState state = (LinkState) reader.getContext();
            while (reader.getCredit() > 0) {
                MessageStore.StoredMessage next = null;
                if (state.partition == null) {
                    next = store.lock(state.entity);
                } else {
                    for (MessageStore.StoredMessage event : store.partition(state.entity, state.partition)) {
                        if (event.offset() > state.afterOffset) {
                            next = event;
                            break;
                        }
                    }
                }
                if (next == null) {
                    break;
                }
                Message message = Proton.message();
                message.setMessageId(next.messageId);
                message.setBody(new Data(new Binary(next.body)));
                message.setApplicationProperties(new ApplicationProperties(new HashMap<>(next.properties)));
                // Queue deliveries here carry a counter as their tag and no message annotations.
                // Service Bus instead uses the lock token as the delivery tag and adds annotations
                // such as x-opt-sequence-number, x-opt-enqueued-time and x-opt-locked-until.
                Delivery delivery = reader.delivery(String.valueOf(tags++).getBytes(StandardCharsets.UTF_8));
                if (state.partition != null) {
                    Map<Symbol, Object> annotations = new HashMap<>();
                    annotations.put(Symbol.valueOf("x-opt-offset"), String.valueOf(next.offset()));
                    annotations.put(Symbol.valueOf("x-opt-sequence-number"), next.partitionSequenceNumber);
                    annotations.put(Symbol.valueOf("x-opt-enqueued-time"), new Date(next.enqueuedTime));
                    message.setMessageAnnotations(new MessageAnnotations(annotations));
                    state.afterOffset = next.offset();
                    send(reader, message);
                    delivery.settle();
                } else {
                    delivery.setContext(next);
                    state.unsettled.add(next);
                    send(reader, message);
                }
            }
        }
    }

    private static void send(Sender sender, Message message) {
        byte[] bytes = new byte[1024];
        while (true) {
            try {
                int length = message.encode(bytes, 0, bytes.length);
                sender.send(bytes, 0, length);
                sender.advance();
                return;
            } catch (BufferOverflowException e) {
                bytes = new byte[bytes.length * 4];
            }
        }
    }

    private void delivered(Delivery delivery) throws IOException {
        Link link = delivery.getLink();
        if (link instanceof Receiver) {
            if (!delivery.isReadable() || delivery.isPartial()) {
                return;
            }
            byte[] bytes = new byte[delivery.pending()];
            ((Receiver) link).recv(bytes, 0, bytes.length);
            link.advance();
            delivery.disposition(Accepted.getInstance());
            delivery.settle();
            ((Receiver) link).flow(1);
            Message request = Proton.message();
            request.decode(bytes, 0, bytes.length);
            // Anything a client sends on a link is handled as a "$cbs" or "$management" request.
            // Unlike Service Bus and Event Hubs, nothing sent over AMQP to a queue or hub is ever
            // stored.
            request(((org.apache.qpid.proton.amqp.messaging.Target) link.getRemoteTarget()).getAddress(), request);
        } else if (delivery.getContext() instanceof MessageStore.StoredMessage && delivery.remotelySettled()) {
            MessageStore.StoredMessage message = (MessageStore.StoredMessage) delivery.getContext();
            LinkState state = (LinkState) link.getContext();
            state.unsettled.remove(message);
            if (delivery.getRemoteState() instanceof Accepted) {
                store.remove(state.entity, message);
            } else {
                store.unlock(message);
            }
            delivery.settle();
        }
    }

    /** Answers a request to "$cbs" (put-token) or "$management" (READ). */
    private void request(String node, Message request) {
        Map<String, Object> properties = request.getApplicationProperties().getValue();
        Map<String, Object> status = new HashMap<>();
        Object body = null;
        if (node.equals("$cbs") && "put-token".equals(properties.get("operation"))) {
            // This one flag covers the whole connection and is reset by each put-token, whatever
            // its audience. Event Hubs and Service Bus instead scope a token to the audience named
            // in the request.
            authorized = standIn.authorized(String.valueOf(((AmqpValue) request.getBody()).getValue()));
            status.put("status-code", authorized ? 202 : 401);
        } else if (node.equals("$management") && "READ".equals(properties.get("operation"))) {
            String hub = String.valueOf(properties.get("name"));
            Map<String, Object> information = new HashMap<>();
            information.put("name", hub);
            information.put("type", properties.get("type"));
            if ("com.microsoft:partition".equals(properties.get("type"))) {
                String partition = String.valueOf(properties.get("partition"));
                List<MessageStore.StoredMessage> events = store.partition(namespace + "/" + hub, Integer.parseInt(partition));
                MessageStore.StoredMessage last = events.isEmpty() ? null : events.get(events.size() - 1);
                information.put("partition", partition);
                // These values are fixed: begin_sequence_number is always 0, created_at is the
                // epoch, and every hub has MessageStore.PARTITIONS partitions. Event Hubs reports
                // the retained range, the creation time and each hub's configured partition count.
                information.put("begin_sequence_number", 0L);
                information.put("last_enqueued_sequence_number", last == null ? -1L : last.partitionSequenceNumber);
                information.put("last_enqueued_offset", last == null ? "-1" : String.valueOf(last.offset()));
                information.put("last_enqueued_time_utc", new Date(last == null ? 0 : last.enqueuedTime));
            } else {
                String[] ids = new String[MessageStore.PARTITIONS];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = String.valueOf(i);
                }
                information.put("created_at", new Date(0));
                information.put("partition_count", MessageStore.PARTITIONS);
                information.put("partition_ids", ids);
            }
            body = information;
            status.put("status-code", 200);
        } else {
            status.put("status-code", 400);
        }
        Message answer = Proton.message();
        answer.setCorrelationId(request.getMessageId());
        answer.setApplicationProperties(new ApplicationProperties(status));
        answer.setBody(new AmqpValue(body));
        Sender reply = replyLinks.get(node);
        Delivery delivery = reply.delivery(String.valueOf(tags++).getBytes(StandardCharsets.UTF_8));
        send(reply, answer);
        delivery.settle();
    }
}
