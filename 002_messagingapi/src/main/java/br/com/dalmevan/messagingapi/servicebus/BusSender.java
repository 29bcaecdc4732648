/*
 * Sends messages to the Service Bus entity named by destinationName over its REST endpoint, either
 * one object per request or a list as a single batch request. The overloads without properties
 * pass null. Each call creates and closes its own HTTP client, signs the request with getToken and
 * counts only status 201 as success. Other statuses throw through onError, and every failure is
 * rethrown as a plain Exception with the original message text.
 */
package br.com.dalmevan.messagingapi.servicebus;

import br.com.dalmevan.javautils.utils.ConfigurationLoader;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class BusSender {

	private StreamName destinationName;
	/**
	 * Static and shared by all senders; it holds the namespace and SAS key settings.
	 */
	private static Config config = ConfigurationLoader.getApplicationConfigItem("offerServerWorker_serviceBus");

	public BusSender(StreamName destinationName)
			throws InterruptedException, ExecutionException, ServiceBusException, IOException {

		this.destinationName = destinationName;
	}

	private String token = "";
	private Date tokenGeneratedDate = null;

	/**
	 * Uses the same rule as the receiver: it regenerates a 10-minute SAS token when no generation
	 * date is recorded or when more than 7 minutes have passed since it.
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
	 * Always throws an IOException built from the status code, reason phrase and UTF-8 body.
	 */
	private void onError(CloseableHttpResponse response) throws IOException {
		byte[] content = EntityUtils.toByteArray(response.getEntity());
		String contentString = new String(content, Charset.forName("utf-8"));
		throw new IOException("Response status: " + response.getStatusLine().getStatusCode() + ":"
				+ response.getStatusLine().getReasonPhrase() + "Message: " + contentString);
	}
	
	public void send(List<Object> messages) throws Exception {
		send(messages, null);
	}

	public void send(Object message) throws Exception {
		send(message, null);
	}

	/**
	 * Wraps each item as an object whose "Body" is that item's JSON string. When properties are
	 * given, the same map is attached to every item as "BrokerProperties". For example, two offers
	 * become a JSON array of two such objects, posted in one request with the Service Bus batch
	 * content type. An empty list posts an empty array.
	 */
	public void send(List<Object> messages, Map<String, String> properties) throws Exception {

		try {
			List<HashMap<String, Object>> offersMessage = new ArrayList<HashMap<String, Object>>();
			for (Object offer : messages) {
				HashMap<String, Object> message = new HashMap<String, Object>();
				message.put("Body", JSON.serialize(offer));
				if (properties != null)
					message.put("BrokerProperties", properties);
				offersMessage.add(message);
			}

			String host = "https://" + config.getString("namespaceName") + ".servicebus.windows.net/"
					+ destinationName.value + "/messages";

			CloseableHttpClient httpclient = HttpClients.createDefault();
			HttpPost httpPost = new HttpPost(host);
			httpPost.setHeader("Content-Type", "application/vnd.microsoft.servicebus.json");
			httpPost.setHeader("Authorization", getToken());

			// Add message body to request
			StringEntity entity = new StringEntity(JSON.serialize(offersMessage), "UTF8");
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/vnd.microsoft.servicebus.json"));
			httpPost.setEntity(entity);

			CloseableHttpResponse response = httpclient.execute(httpPost);

			try {
				if (response.getStatusLine().getStatusCode() == 201) {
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
	 * Posts one message whose body is the object's JSON serialization. Broker properties travel in
	 * the BrokerProperties header, which is set from JSON.serialize(properties) even when
	 * properties is null.
	 */
	public void send(Object message, Map<String, String> properties) throws Exception {

		try {
			String host = "https://" + config.getString("namespaceName") + ".servicebus.windows.net/"
					+ destinationName.value + "/messages";

			CloseableHttpClient httpclient = HttpClients.createDefault();
			HttpPost httpPost = new HttpPost(host);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("Authorization", getToken());
			httpPost.setHeader("BrokerProperties", JSON.serialize(properties));

			// Add message body to request
			StringEntity entity = new StringEntity(JSON.serialize(message), "UTF8");
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			httpPost.setEntity(entity);

			CloseableHttpResponse response = httpclient.execute(httpPost);

			try {
				if (response.getStatusLine().getStatusCode() == 201) {
				} else
					onError(response);
			} finally {
				// The client and response are closed in every case, including after onError
				// throws.
				response.close();
				httpclient.close();
			}
		} catch (Exception e) {
			throw new Exception("ServiceException encountered: " + e.getMessage());
		}
	}
}
