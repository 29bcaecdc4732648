// Stand-in for the Azure Event Hubs and Service Bus services, which can't be reached here: their
// REST endpoint (HTTPS, port 443) and AMQP endpoint (AMQPS, port 5671) on 127.0.0.1, sharing one
// MessageStore, for the key names and keys of an application.conf. The JVM reaches it through a
// hosts file (-Djdk.net.hosts.file) and trusts its self-signed certificate (-Djavax.net.ssl.trustStore);
// prepare makes both. Binding port 443 needs root.
package standin;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {

    public static final String PASSWORD = "standin";

    /** Key name to key, for every object of the settings that holds sasKeyName and sasKeyValue. */
    final Map<String, String> keys = new HashMap<>();
    public final MessageStore store = new MessageStore();

    StandIn(Config settings) {
        collect(settings, "sasKeyName", "sasKeyValue", keys);
    }

    private static void collect(Config config, String nameKey, String valueKey, Map<String, String> into) {
        if (config.hasPath(nameKey) && config.hasPath(valueKey)) {
            into.put(config.getString(nameKey), config.getString(valueKey));
        }
        for (Map.Entry<String, ConfigValue> entry : config.root().entrySet()) {
            if (entry.getValue().valueType() == ConfigValueType.OBJECT) {
                collect(config.getConfig("\"" + entry.getKey() + "\""), nameKey, valueKey, into);
            }
        }
    }

    private static void names(Config config, TreeSet<String> into) {
        for (Map.Entry<String, ConfigValue> entry : config.root().entrySet()) {
            String path = "\"" + entry.getKey() + "\"";
            if (entry.getValue().valueType() == ConfigValueType.OBJECT) {
                names(config.getConfig(path), into);
            } else if (entry.getKey().equals("namespaceName")) {
                into.add("127.0.0.1 " + config.getString(path) + ".servicebus.windows.net");
            } else if (entry.getKey().equals("storageAccountName") || entry.getKey().equals("accountName")) {
                into.add("127.0.0.2 " + config.getString(path) + ".blob.core.windows.net");
            }
        }
    }

    /**
     * Writes into dir the hosts file of every namespace and storage account of the settings, and
     * a self-signed certificate for them (standin.p12, which serves as trust store too), then the
     * storage accounts in azurite's form (accounts).
     */
    public static void prepare(File settingsFile, File dir) throws Exception {
        Config settings = ConfigFactory.parseFile(settingsFile);
        TreeSet<String> hosts = new TreeSet<>();
        names(settings, hosts);
        dir.mkdirs();
        Files.writeString(new File(dir, "hosts").toPath(), "127.0.0.1 localhost\n" + String.join("\n", hosts) + "\n");
        StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1,ip:127.0.0.2");
        for (String host : hosts) {
            san.append(",dns:").append(host.split(" ")[1]);
        }
        File keystore = new File(dir, "standin.p12");
        keystore.delete();
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=standin", "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        Map<String, String> accounts = new HashMap<>();
        collect(settings, "storageAccountName", "storageAccountKey", accounts);
        collect(settings, "accountName", "accountKey", accounts);
        StringBuilder azurite = new StringBuilder();
        accounts.forEach((name, key) -> azurite.append(azurite.length() > 0 ? ";" : "").append(name).append(':').append(key));
        Files.writeString(new File(dir, "accounts").toPath(), azurite.toString());
    }

    /** Serves the REST and AMQP endpoints for the settings, with the certificate that prepare made in dir. */
    public static StandIn start(File settingsFile, File dir) throws Exception {
        StandIn standIn = new StandIn(ConfigFactory.parseFile(settingsFile));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "standin.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        RestEndpoint.start(standIn, tls);
        AmqpEndpoint.start(standIn, tls);
        return standIn;
    }

    /**
     * Checks a shared access signature: "SharedAccessSignature sr=..&sig=..&se=..&skn=..", signed
     * with HMAC-SHA256 under the key of skn over the URL-encoded resource and the expiry.
     */
    boolean authorized(String token) {
        if (token == null || !token.startsWith("SharedAccessSignature ")) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        for (String field : token.substring("SharedAccessSignature ".length()).split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        String key = keys.get(fields.get("skn"));
        if (key == null || fields.get("sr") == null || fields.get("sig") == null || fields.get("se") == null) {
            return false;
        }
        try {
            if (Long.parseLong(fields.get("se")) < Instant.now().getEpochSecond()) {
                return false;
            }
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = hmac.doFinal((fields.get("sr") + "\n" + fields.get("se")).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(expected)
                    .equals(URLDecoder.decode(fields.get("sig"), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    /** prepare SETTINGS DIR, or serve SETTINGS DIR (until the process is ended). */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("prepare")) {
            prepare(new File(args[1]), new File(args[2]));
        } else {
            start(new File(args[1]), new File(args[2]));
            System.out.println("stand-in ready");
        }
    }
}
