/*
 * Receives messages from the Service Bus entity named by destinationName in two ways. The push
 * path is startMonitoring, which opens an AMQP connection through JMS and registers this object as
 * the listener. onMessage then decodes each delivery, hands it to the processor and acknowledges
 * it. The pull path is receive, which locks the head message over REST, and delete, which removes
 * a locked message. Both REST calls sign requests with getToken and read the shared static config.
 * startMonitoring must run before onMessage or stopMonitoring can work, since it sets the
 * connection, session and processor they use.
 */
package br.com.dalmevan.messagingapi.servicebus;

import br.com.dalmevan.javautils.utils.ConfigurationLoader;
import br.com.dalmevan.messagingapi.eventhub.IMessageProcessor;
import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;

import com.microsoft.azure.servicebus.ServiceBusException;
import com.microsoft.azure.servicebus.SharedAccessSignatureTokenProvider;
import com.mongodb.util.JSON;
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
import java.util.concurrent.ExecutionException;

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
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.qpid.amqp_1_0.jms.BytesMessage;
import org.apache.qpid.amqp_1_0.jms.Connection;
import org.apache.qpid.amqp_1_0.jms.ConnectionFactory;
import org.apache.qpid.amqp_1_0.jms.MapMessage;
import org.apache.qpid.amqp_1_0.jms.MessageConsumer;
import org.apache.qpid.amqp_1_0.jms.ObjectMessage;
import org.apache.qpid.amqp_1_0.jms.Queue;
import org.apache.qpid.amqp_1_0.jms.StreamMessage;
import org.apache.qpid.amqp_1_0.jms.impl.SessionImpl;

public class BusReceiver implements MessageListener {

	private StreamName destinationName;
	/**
	 * Loaded once when the class initialises and shared by every instance; it supplies the
	 * namespace and SAS key settings for both the AMQP and REST paths.
	 */
	private static Config config = ConfigurationLoader.getApplicationConfigItem("offerServerWorker_serviceBus");

	public BusReceiver(StreamName destinationName)
			throws InterruptedException, ExecutionException, ServiceBusException, IOException {
		this.destinationName = destinationName;
	}

	/**
	 * connection, receiveSession and processor stay null until startMonitoring assigns them, so
	 * stopMonitoring or a delivery before that point meets a null reference.
	 */
	private Connection connection = null;
	private SessionImpl receiveSession = null;
	private IMessageProcessor processor = null;
	/**
	 * Token state read by getToken; the token starts empty and the date starts null.
	 */
	private String token = "";
	private Date tokenGeneratedDate = null;

	/**
	 * Generates a SAS token valid for 10 minutes whenever no generation date is recorded or more
	 * than 7 minutes (10 - 3) have passed since it. For example, a token dated minute 0 is
	 * regenerated once the current time passes minute 7, leaving a 3-minute margin before expiry;
	 * otherwise the stored token is returned.
	 */
	private String getToken() throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		int validationInMinutes = 10;
		if (tokenGeneratedDate == null
				|| DateUtils.addMinutes(tokenGeneratedDate, validationInMinutes - 3).before(new Date()))
			token = SharedAccessSignatureTokenProvider.generateSharedAccessSignature(config.getString("sasKeyName"),
					config.getString("sasKeyValue"), config.getString("namespaceName"),
					Duration.ofMinutes(validationInMinutes));
		return token;
	}

	/**
	 * Never returns normally: it reads the response body as UTF-8 and throws an IOException
	 * carrying the status code, reason phrase and body, which ends the caller's success path.
	 */
	private void onError(CloseableHttpResponse response) throws IOException {
		byte[] content = EntityUtils.toByteArray(response.getEntity());
		String contentString = new String(content, Charset.forName("utf-8"));
		throw new IOException("Response status: " + response.getStatusLine().getStatusCode() + ":"
				+ response.getStatusLine().getReasonPhrase() + "Message: " + contentString);
	}

	/**
	 * Closing the connection also ends listener delivery; it needs a connection opened by
	 * startMonitoring.
	 */
	public void stopMonitoring() throws JMSException {
		connection.close();
	}

	public void startMonitoring(IMessageProcessor processor) throws Exception {
		startMonitoring(processor, null);
	}

	/**
	 * Builds an in-memory JNDI configuration for Qpid's properties-file context factory. The
	 * "SBCONNECTIONFACTORY" entry holds an amqps URL with the key name and secret, and "TOPIC"
	 * maps to the destination. The session is non-transacted with CLIENT_ACKNOWLEDGE, so a message
	 * stays unacknowledged until onMessage calls acknowledge. A null maxPrefetch leaves the
	 * session's default prefetch in place.
	 */
	public void startMonitoring(IMessageProcessor processor, Integer maxPrefetch) throws Exception {

		this.processor = processor;

		Properties properties = new Properties();
		properties.put("java.naming.factory.initial",
				"org.apache.qpid.amqp_1_0.jms.jndi.PropertiesFileInitialContextFactory");
		// SAS connection string
		properties.put("connectionfactory.SBCONNECTIONFACTORY", "amqps://" + config.getString("sasKeyName") + ":"
				+ config.getString("sasSecKey") + "@" + config.getString("namespaceName") + ".servicebus.windows.net");
		properties.put("queue.TOPIC", destinationName.value);
		properties.put("java.naming.batchsize", 10);

		Context context = new InitialContext(properties);
		ConnectionFactory cf = (ConnectionFactory) context.lookup("SBCONNECTIONFACTORY");
		Queue queue = (Queue) context.lookup("TOPIC");

		connection = cf.createConnection();
		receiveSession = (SessionImpl) connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);

		if (maxPrefetch != null)
			receiveSession.setMaxPrefetch(maxPrefetch);

		MessageConsumer receiver = receiveSession.createConsumer(queue);
		receiver.setMessageListener(this);
		// Started last so deliveries begin only after the listener is attached.
		connection.start();
	}

	/**
	 * Peek-locks the head message with a POST. On 201 it returns an entry whose key is the body
	 * text and whose value holds the broker properties, each converted with toString. On 204
	 * (empty entity) it returns null, and any other status throws through onError. Every failure,
	 * including those from onError, is rethrown as a plain Exception carrying only the original
	 * message text.
	 */
	public Map.Entry<String, Map<String, String>> receive() throws Exception {

		try {
			String host = "https://" + config.getString("namespaceName") + ".servicebus.windows.net/"
					+ destinationName.value + "/messages/head";

			CloseableHttpClient httpclient = HttpClients.createDefault();
			HttpPost httpPost = new HttpPost(host);
			httpPost.setHeader("Authorization", getToken());

			CloseableHttpResponse response = httpclient.execute(httpPost);

			try {
				if (response.getStatusLine().getStatusCode() == 201) {

					HttpEntity entity = response.getEntity();
					byte[] content = EntityUtils.toByteArray(entity);
					final String contentString = new String(content, Charset.forName("utf-8"));
					Map<String, Object> prop = new HashMap<String, Object>();

					// The BrokerProperties header holds a JSON object; if the header is absent,
					// the properties map stays empty.
					Header header = response.getFirstHeader("BrokerProperties");
					if (header != null)
						prop = (Map<String, Object>) JSON.parse(header.getValue());

					final Map<String, String> properties = new HashMap<String, String>();
					for (String key : prop.keySet())
						properties.put(key, prop.get(key).toString());

					// Read-only entry: setValue throws, and the key and value are the values
					// captured above.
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
				} else if (response.getStatusLine().getStatusCode() == 204) // 204: no content
					return null;
				else
					onError(response);
			} finally {
				// A new client is made for each call and closed here whatever the status was.
				response.close();
				httpclient.close();
			}
		} catch (Exception e) {
			throw new Exception("ServiceException encountered: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Deletes a locked message. The path places messageId directly followed by sequenceNumber,
	 * then "/" and lockToken. Only status 200 counts as success; other statuses throw through
	 * onError, and every failure is rewrapped as a plain Exception.
	 */
	public void delete(String messageId, String sequenceNumber, String lockToken) throws Exception {
		try {
			String host = "https://" + config.getString("namespaceName") + ".servicebus.windows.net/"
					+ destinationName.value + "/messages/" + messageId + sequenceNumber + "/" + lockToken;

			CloseableHttpClient httpclient = HttpClients.createDefault();
			HttpDelete httpDelete = new HttpDelete(host);
			httpDelete.setHeader("Authorization", getToken());

			CloseableHttpResponse response = httpclient.execute(httpDelete);
			try {
				if (response.getStatusLine().getStatusCode() == 200) {
				} else
					onError(response);
			} finally {
				response.close();
				httpclient.close();
			}
		} catch (Exception e) {
			throw new Exception("ServiceException encountered: " + e.getMessage());
		}
	}

	/**
	 * The message is acknowledged only after processMessage returns. Any exception skips the
	 * acknowledgement, is printed, not rethrown, and recovers the session, so the message is
	 * delivered again. Object, stream and map messages throw. Any other type reaches the
	 * processor with null content.
	 */
	@Override
	public void onMessage(Message message) {

		try {

			String contentString = null;
			if (message instanceof BytesMessage) {
				BytesMessage bytesMessage = (BytesMessage) message;
				// The body length is cast to int, and the whole body is read into one array of
				// that size.
				int size = (int) bytesMessage.getBodyLength();
				byte[] body = new byte[size];
				bytesMessage.readBytes(body, size);
				contentString = new String(body, Charset.forName("utf-8"));
			}
			// Checked after the bytes case; a message that matches neither branch keeps null
			// content.
			if (message instanceof TextMessage)
				contentString = ((TextMessage) message).getText();
			if (message instanceof ObjectMessage || message instanceof StreamMessage
					|| message instanceof MapMessage)
				throw new NotImplementedException("message type:" + message.getClass().getName());

			processor.processMessage(contentString, null);
			message.acknowledge();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// Recovery makes the session redeliver the unacknowledged messages; if recovery
				// itself fails, that error is only printed.
				receiveSession.recover();
			} catch (JMSException recoverError) {
				recoverError.printStackTrace();
			}
		}
	}
}
