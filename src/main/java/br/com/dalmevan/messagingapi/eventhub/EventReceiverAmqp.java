package br.com.dalmevan.messagingapi.eventhub;

import br.com.dalmevan.javautils.utils.ConfigurationLoader;
import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;

import com.microsoft.azure.servicebus.ServiceBusException;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.mongodb.util.JSON;
import com.typesafe.config.Config;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.qpid.amqp_1_0.jms.BytesMessage;
import org.apache.qpid.amqp_1_0.jms.Connection;
import org.apache.qpid.amqp_1_0.jms.ConnectionFactory;
import org.apache.qpid.amqp_1_0.jms.MapMessage;
import org.apache.qpid.amqp_1_0.jms.MessageConsumer;
import org.apache.qpid.amqp_1_0.jms.ObjectMessage;
import org.apache.qpid.amqp_1_0.jms.Queue;
import org.apache.qpid.amqp_1_0.jms.StreamMessage;
import org.apache.qpid.amqp_1_0.jms.impl.SessionImpl;

/**
 * Listens to one partition of one consumer group over AMQP 1.0 through JMS. The last message
 * annotations are stored in a blob named "<consumerGroup>/<partition>" inside a container named
 * after the destination, and monitoring resumes after the offset saved there.
 */
public class EventReceiverAmqp implements MessageListener {
    private StreamName destinationName;
    private static Config config;
    private static Config storageConfig;
    static{
        // Loaded once, when the class is first used. If either config item is missing, class
        // initialization fails and no receiver can be created.
        config = ConfigurationLoader.getApplicationConfigItem("eventHub");
        storageConfig = ConfigurationLoader.getApplicationConfigItem("offerServer").getConfig("eventHubStorage");


    }
    /**
     * Default constructor
     * @param destinationName the destination name
     * @throws InterruptedException fatal error reading configs
     * @throws ExecutionException fatal error reading configs
     * @throws ServiceBusException fatal error reading configs
     * @throws IOException fatal error reading configs
     */
    public EventReceiverAmqp(StreamName destinationName) throws InterruptedException, ExecutionException, ServiceBusException, IOException {
        this.destinationName = destinationName;
    }
    private Connection connection = null;
    private IMessageProcessor processor = null;
    private String consumerGroup = null;
    private Integer partition = null;



/**
 * Stop the receive monitoring
 * @throws JMSException error disconnecting
 */
    public void stopMonitoring() throws JMSException {
        // Only valid after startMonitoring; until then connection is null and this throws
        // NullPointerException.
        connection.close();
    }
    public void startMonitoring(IMessageProcessor processor, String consumerGroup, Integer partition) throws Exception{
        // A null maxPrefetch leaves the session's default prefetch in place.
        startMonitoring(processor, null, consumerGroup, partition);
    }
    public void startMonitoring(IMessageProcessor processor, Integer maxPrefetch, String consumerGroup, Integer partition) throws Exception{
        this.processor = processor;
        this.consumerGroup = consumerGroup;
        this.partition = partition;

        Properties properties = new Properties();
        properties.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.qpid.amqp_1_0.jms.jndi.PropertiesFileInitialContextFactory");
        // The SAS key name and the URL-encoded key go into the userinfo part of the URL. The path
        // selects a single partition, so each receiver instance reads exactly one partition.
        properties.put("connectionfactory.SBCONNECTIONFACTORY"
                , "amqps://" + config.getString("sasKeyName") + ":"
                        + URLEncoder.encode(config.getString("sasKeyValue") ) + "@"
                        + config.getString("namespaceName") + ".servicebus.windows.net/"+destinationName.value + "/ConsumerGroups/"
                    + consumerGroup + "/Partitions/" + partition);


        // The address should correspond to the name of an entry (queue/topic).
        properties.put("queue.TOPIC", destinationName.value + "/ConsumerGroups/"
                + consumerGroup + "/Partitions/" + partition);


        // The JNDI names looked up below must match the "connectionfactory." and "queue." keys
        // defined above.
        Context context = new InitialContext(properties);
        ConnectionFactory cf = (ConnectionFactory) context.lookup("SBCONNECTIONFACTORY");
        Queue queue = (Queue) context.lookup("TOPIC");
        connection = cf.createConnection();
        // The cast to the Qpid SessionImpl is needed because setMaxPrefetch is not part of the JMS
        // Session interface.
        SessionImpl receiveSession = (SessionImpl) connection
                .createSession(false, Session.CLIENT_ACKNOWLEDGE);
        if (maxPrefetch != null)
            receiveSession.setMaxPrefetch(maxPrefetch);
        //read last saved offset
        String offset = "0";
        // Any failure while reading the blob is only printed. The offset then stays "0" and
        // reading restarts from that point.
        try {
            String storageConnectionString =
                    "DefaultEndpointsProtocol=https;" +
                            "AccountName="+storageConfig.getString("accountName")+";"
                            + "AccountKey="+storageConfig.getString("accountKey");
            // Retrieve storage account from connection-string.
            CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
            // Create the blob client.
            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
            // Get a reference to a container.
            // The container name must be lower case
            CloudBlobContainer container = blobClient.getContainerReference(destinationName.value);
            CloudBlockBlob blob = container.getBlockBlobReference(consumerGroup + "/" + partition);
            if (blob.exists()){
                // The whole blob is read into memory, and its length must fit in an int.
                byte[] blobdownload = new byte[(int) blob.getProperties().getLength()];
                blob.downloadToByteArray(blobdownload, 0);
                String contentString = new String(blobdownload, Charset.forName("utf-8"));
                // The blob holds the annotations JSON written by onMessage, and x-opt-offset is
                // taken from it.
                Map<String, Object> map = (Map<String, Object>)JSON.parse(contentString);
                offset = (String)map.get("x-opt-offset");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The selector compares offsets as quoted strings. Only messages after the saved offset
        // are delivered, so the last saved message is not received again.
        MessageConsumer receiver = receiveSession.createConsumer(queue, "amqp.annotation.x-opt-offset > '" + offset + "'");

        receiver.setMessageListener(this);
        // Started only after the listener is attached, so no message arrives before there is a
        // handler for it.
        connection.start();
    }

    /**
     *  Process data message implementation
     * @param message the message
     */

    public void onMessage(Message message) {
        try {
            // Event Hubs keeps its events after they are settled: the acknowledgement only frees
            // prefetch credit, and the saved offset is where a restart resumes.
            message.acknowledge();
            //capture the offset, saved once the message is processed
            String annotations = message.getStringProperty("JMS_AMQP_MESSAGE_ANNOTATIONS");
            String contentString = null;
            // Byte bodies are decoded as UTF-8, and the body length must fit in an int.
            if (message instanceof BytesMessage) {
                BytesMessage bytesMessage = (BytesMessage) message;
                int size = (int) bytesMessage.getBodyLength();

                byte[] body = new byte[size];
                bytesMessage.readBytes(body, size);

                contentString= new String(body, Charset.forName("utf-8"));
            }
            if (message instanceof TextMessage) {
                contentString = ((TextMessage) message).getText();
            }
            // Object, stream and map bodies throw. The outer catch swallows the exception, so the
            // processor is never called for them.
            if (message instanceof ObjectMessage) {
                throw new NotImplementedException("message type:"+ message.getClass().getName());
            }
            if (message instanceof StreamMessage) {
                throw new NotImplementedException("message type:" + message.getClass().getName());
            }
            if (message instanceof MapMessage) {
                throw new NotImplementedException("message type:" + message.getClass().getName());
            }
            // The properties passed are always null. contentString is null for any message type
            // not handled above.
            processor.processMessage(contentString, null);
            try {
                String storageConnectionString =
                        "DefaultEndpointsProtocol=https;" +
                                "AccountName="+storageConfig.getString("accountName")+";"
                                + "AccountKey="+storageConfig.getString("accountKey");
                // Retrieve storage account from connection-string.
                CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
                // Create the blob client.
                CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
                // Get a reference to a container.
                // The container name must be lower case
                CloudBlobContainer container = blobClient.getContainerReference(destinationName.value);
                CloudBlockBlob blob = container.getBlockBlobReference(consumerGroup + "/" + partition);
                // Each message overwrites the same blob, so it always holds the most recent
                // annotations only. A null annotations string throws here and is swallowed by the
                // inner catch.
                blob.uploadFromByteArray(annotations.getBytes(), 0, annotations.getBytes().length);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } catch (Exception e) {

            // Every error is printed and swallowed, so the listener keeps receiving and the failed
            // message is not retried; its offset is not saved.
            e.printStackTrace();
        }
    }
}
