/*
 * Consumes messages from an Azure Service Bus queue in two ways. startMonitoring opens an AMQP JMS
 * connection that pushes each message into onMessage. receive and delete use the REST API to
 * peek-lock the head message and then remove it by its lock token. Both REST calls send a SAS
 * token from getToken. onMessage parses each body as a MessageEnvelope, hands it to the
 * IMessageProcessor, acknowledges it, and reports counts and timings to a LibratoAPI client
 * created on first use. stopMonitoring closes the connection that startMonitoring created, so it
 * needs startMonitoring to have run first.
 */
package br.com.dalmevan.messagingapi.servicebus;

import br.com.dalmevan.javautils.utils.LibratoAPI;
import br.com.dalmevan.javautils.utils.LoggerFactory;
import br.com.dalmevan.javautils.utils.Serializer;
import br.com.dalmevan.messagingapi.eventhub.AbstractEventProcessor;
import br.com.dalmevan.messagingapi.eventhub.IMessageProcessor;
import br.com.dalmevan.messagingapi.eventhub.queue.QueueName;
import br.com.dalmevan.messagingapi.eventhub.queue.QueueNamespace;
import br.com.dalmevan.messagingapi.messageutil.MessageEnvelope;
import br.com.dalmevan.messagingapi.servicebus.multilang.MultilangMessageProcessor;

import com.microsoft.azure.servicebus.SharedAccessSignatureTokenProvider;
import com.typesafe.config.Config;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.qpid.amqp_1_0.jms.BytesMessage;
import org.apache.qpid.amqp_1_0.jms.Connection;
import org.apache.qpid.amqp_1_0.jms.ConnectionFactory;
import org.apache.qpid.amqp_1_0.jms.MessageConsumer;
import org.apache.qpid.amqp_1_0.jms.Queue;
import org.apache.qpid.amqp_1_0.jms.impl.SessionImpl;

public abstract class AbstractBusReceiver implements MessageListener {
    private static Logger LOG = LoggerFactory.get(AbstractEventProcessor.class);

    private Connection connection = null;
    private SessionImpl receiveSession = null;
    private IMessageProcessor processor = null;
    private String token = "";
    private Date tokenGeneratedDate = null;
    private String sasKeyName;
    private String sasKeyValue;
    private QueueNamespace queueNamespace;
    private QueueName queueName;
    private LibratoAPI libratoAPI;

    /**
     * Reads the keys "sasKeyName" and "sasKeyValue" directly from the given config block. These
     * are the same credentials used for both the AMQP URI and the REST tokens.
     */
    public AbstractBusReceiver(Config config, QueueNamespace queueNamespace, QueueName queueName,
                               IMessageProcessor processor) {
        this(config.getString("sasKeyName"), config.getString("sasKeyValue"), queueNamespace, queueName, processor);
    }

    public AbstractBusReceiver(String sasKeyName, String sasKeyValue,
                               QueueNamespace queueNamespace, QueueName queueName,
                               IMessageProcessor processor) {
        this.sasKeyName = sasKeyName;
        this.sasKeyValue = sasKeyValue;
        this.queueNamespace = queueNamespace;
        this.queueName = queueName;
        this.processor = processor;
    }

    /**
     * Created on first use and named after the namespace, e.g. "ServiceBus.dalmevan-bus".
     */
    private LibratoAPI getLibratoAPI() {
        if (libratoAPI == null)
            libratoAPI = new LibratoAPI("ServiceBus." + queueNamespace.getValue());
        return libratoAPI;
    }

    /**
     * Builds a SAS token for the namespace that is valid for 10 minutes.
     */
    private String getToken() throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        int validationInMinutes = 10;
        // A new token is generated when no generation date is recorded, or when that date is more
        // than 7 minutes old. This leaves a 3-minute margin before the 10-minute expiry.
        if (this.tokenGeneratedDate == null || DateUtils.addMinutes(this.tokenGeneratedDate, validationInMinutes - 3).before(new Date())) {
            this.token = SharedAccessSignatureTokenProvider.generateSharedAccessSignature(sasKeyName, sasKeyValue,
                    queueNamespace.getValue(), Duration.ofMinutes(validationInMinutes));
        }
        return this.token;
    }

    /**
     * Always ends by throwing. It reads the response body as UTF-8 and puts the status code, the
     * reason phrase and the body into the IOException message, which it logs before throwing.
     */
    private void onError(CloseableHttpResponse response) throws IOException {
        byte[] content = EntityUtils.toByteArray(response.getEntity());
        String contentString = new String(content, Charset.forName("utf-8"));
        IOException ioException = new IOException("Response status: " + response.getStatusLine().getStatusCode() + ":"
                + response.getStatusLine().getReasonPhrase() + "Message: " + contentString);
        LOG.log(Level.SEVERE, ioException.getMessage(), ioException);
        throw ioException;
    }

    public void stopMonitoring() throws JMSException {
        connection.close();
    }

    /**
     * The Qpid properties-file JNDI factory resolves the names SBCONNECTIONFACTORY and TOPIC from
     * the entries below. The SAS name and key are embedded in the amqps URI as user and password.
     */
    public void startMonitoring() throws Exception {
        Properties properties = new Properties();
        properties.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.qpid.amqp_1_0.jms.jndi.PropertiesFileInitialContextFactory");
        properties.put("connectionfactory.SBCONNECTIONFACTORY", "amqps://" + sasKeyName + ":" + sasKeyValue + "@" + queueNamespace.getValue() + ".servicebus.windows.net");
        properties.put("queue.TOPIC", queueName.getValue());
        properties.put(Context.BATCHSIZE, 10);

        Context context = new InitialContext(properties);

        ConnectionFactory cf = (ConnectionFactory) context.lookup("SBCONNECTIONFACTORY");
        Queue queue = (Queue) context.lookup("TOPIC");

        connection = cf.createConnection();

        // Create a Session
        receiveSession = (SessionImpl) connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);

        LOG.info("Creating consumer .... ");
        MessageConsumer receiver = receiveSession.createConsumer(queue);
        receiver.setMessageListener(this);
        LOG.info("Starting consumer .... ");
        // Any connection-level JMS error ends the whole process with status 1, so nothing here
        // tries to reconnect.
        connection.setExceptionListener(new ExceptionListener() {
            public void onException(JMSException exception) {
                LOG.log(Level.SEVERE, String.format("Error: %s. Exiting...", exception.getMessage()), exception);
                System.exit(1);
            }
        });

        // Delivery to onMessage begins only from this call. That is why the listener is registered
        // above before the connection starts.
        connection.start();

    }

    /**
     * Peek-locks the head message over REST. It returns an entry whose key is the body text and
     * whose value holds the BrokerProperties header flattened to strings. It returns null when the
     * queue is empty.
     */
    public Map.Entry<String, Map<String, String>> receive() throws Exception {
        try {
            String host = "https://" + queueNamespace.getValue() + ".servicebus.windows.net/" + queueName.getValue() + "/messages/head";
            CloseableHttpClient httpclient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(host);
            httpPost.setHeader("Authorization", getToken());
            CloseableHttpResponse response = httpclient.execute(httpPost);
            try {
                // 201 Created means a message was locked and returned. 204 No Content means the
                // queue had nothing to return.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                    HttpEntity entity = response.getEntity();
                    byte[] content = EntityUtils.toByteArray(entity);
                    String contentString = new String(content, Charset.forName("utf-8"));
                    Map<String, Object> prop = new HashMap<>();
                    Header header = response.getFirstHeader("BrokerProperties");
                    if (header != null) {
                        prop = Serializer.mapFromJson(header.getValue());
                    }
                    // Each broker property value becomes its toString() text, so a number such as
                    // SequenceNumber is stored as a string.
                    final Map<String, String> properties = new HashMap<>();
                    for (String key : prop.keySet()) {
                        properties.put(key, prop.get(key).toString());
                    }

                    // A read-only entry: setValue throws, and getKey gives the body text.
                    return new Map.Entry<String, Map<String, String>>() {
                        @Override
                        public Map<String, String> setValue(Map<String, String> value) {
                            throw new NotImplementedException("Ready only Entry");
                        }

                        @Override
                        public Map<String, String> getValue() {
                            return properties;
                        }

                        @Override
                        public String getKey() {
                            return contentString;
                        }
                    };
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                    return null;
                } else {
                    onError(response);
                    return null;
                }
            } finally {
                response.close();
                httpclient.close();
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new Exception("ServiceException encountered: " + e.getMessage());
        }
    }

    /**
     * Removes a locked message over REST. messageId and sequenceNumber are joined with no
     * separator into one path segment, followed by the lock token. 200 OK is success, and any
     * other status goes to onError.
     */
    public void delete(String messageId, String sequenceNumber, String lockToken) throws Exception {
        try {
            String host = "https://" + queueNamespace.getValue() + ".servicebus.windows.net/" + queueName.getValue() + "/messages/" + messageId + sequenceNumber + "/" + lockToken;
            CloseableHttpClient httpclient = HttpClients.createDefault();
            HttpDelete httpDelete = new HttpDelete(host);
            httpDelete.setHeader("Authorization", getToken());
            CloseableHttpResponse response = httpclient.execute(httpDelete);
            try {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return;
                } else {
                    onError(response);
                }
            } finally {
                response.close();
                httpclient.close();
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE,e.getMessage(), e);
            throw new Exception("ServiceException encountered: " + e.getMessage());
        }
    }

    /**
     * Invalid envelopes are still acknowledged, so they are dropped rather than kept. If
     * processing throws, acknowledge() is skipped and the session is recovered, so the message is
     * delivered again instead of being acknowledged along with a later one. Metrics are sent on
     * both paths.
     */
    public void onMessage(Message message) {
        long startProcessing = System.nanoTime();
        // Stays 0 unless a valid envelope is read. sendMeasures then skips the latency metric.
        long enqueuedTime = 0;
        boolean success = false;
        try {
            String contentString = getContentString(message);

            MessageEnvelope messageEnvelope = deserializeMessageBody(contentString);

            if (messageEnvelope != null && messageEnvelope.getPayload() != null) {
                enqueuedTime = messageEnvelope.getTimestamp();
                // MultilangMessageProcessor gets the whole envelope JSON; other processors get
                // only the payload. A non-string payload throws ClassCastException here and the
                // message is not acknowledged but delivered again.
                String messageToBeProcessed = processor instanceof MultilangMessageProcessor ?
                        contentString : (String) messageEnvelope.getPayload();
                processor.processMessage(messageToBeProcessed, null);
                success = true;
            } else {
                LOG.severe("Invalid Message format: " + contentString);
            }
            message.acknowledge();
            sendMeasures(startProcessing,enqueuedTime, success);
        } catch (Exception e) {
            // Metrics are sent before recovering. On this path success is usually false, so an
            // error count is recorded.
            sendMeasures(startProcessing,enqueuedTime, success);
            e.printStackTrace();
            try {
                receiveSession.recover();
            } catch (JMSException recoverError) {
                recoverError.printStackTrace();
            }
        }
    }

    private String getContentString(Message message) throws JMSException {
        if (message instanceof BytesMessage) {
            return getTextFromBytesMessage((BytesMessage) message);
        } else if (message instanceof TextMessage) {
            return ((TextMessage) message).getText();
        }
        // Message types other than bytes or text give null. The deserializer then receives null.
        return null;
    }

    private String getTextFromBytesMessage(BytesMessage byteMessage) throws JMSException {
        // The body length is cast to int. The bytes are decoded as UTF-8, like REST responses.
        int length = (int) byteMessage.getBodyLength();
        byte[] contentBytes = new byte[length];
        byteMessage.readBytes(contentBytes, length);
        return new String(contentBytes, Charset.forName("utf-8"));
    }

    /**
     * A body that fails to parse gives null. onMessage then logs it as an invalid format and still
     * acknowledges it.
     */
    private MessageEnvelope deserializeMessageBody(String body) {
        try {
            return Serializer.fromJson(body, MessageEnvelope.class);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Metric names follow the pattern servicebus.listener.<queue value>.<metric>, for example
     * servicebus.listener.offer-scraper-bus.success. A failure adds only the ".error" count.
     */
    private void sendMeasures(long startProcessing, long enqueuedTime, boolean success) {
        String prefixName = String.format("servicebus.listener.%s", queueName.getValue());
        LibratoAPI libratoAPI = getLibratoAPI();
        if (success) {
            libratoAPI.add(prefixName + ".success", 1.0);
            long endProcessing = System.nanoTime();
            // Converts nanoseconds to seconds. For example, 250,000,000 ns gives 0.25. The value
            // 1000*1000*1000 fits in an int.
            double processingTime = (double) (endProcessing - startProcessing) / (1000 * 1000 * 1000);
            libratoAPI.add(prefixName + ".processing_time", processingTime);
            if (enqueuedTime > 0) {
                // Treats the envelope timestamp as epoch milliseconds and truncates to whole
                // seconds. For example, a 4,500 ms gap reports 4.
                long latency = (System.currentTimeMillis() - enqueuedTime) / 1000;
                libratoAPI.add(prefixName + ".latency", latency);
            }
        } else {
            libratoAPI.add(prefixName + ".error", 1.0);
        }
    }
}
