/*
 * Checks that StreamName.get and QueueName.get resolve names according to the "environment"
 * setting, and that StreamUtil.retrieveConfigKey gives each stream the namespace of its settings.
 * The environment is set as a system property. Typesafe Config's caches are then dropped so the
 * next load sees it, and both steps are undone after each test so later tests run with no
 * environment.
 */
package br.com.dalmevan.messagingapi.eventhub.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.typesafe.config.ConfigFactory;

import br.com.dalmevan.messagingapi.eventhub.queue.QueueName;

class NameRulesTest {

    /**
     * ConfigFactory caches the loaded config, system properties included, so without
     * invalidateCaches the new value would go unseen.
     */
    private static void environment(String environment) {
        System.setProperty("environment", environment);
        ConfigFactory.invalidateCaches();
    }

    @AfterEach
    void restoreEnvironment() {
        System.clearProperty("environment");
        ConfigFactory.invalidateCaches();
    }

    @Test
    void namesResolveAsGivenOutsideDevAndWithTheDevSuffixInDev() {
        // With no environment set, each name resolves to the constant carrying that same name.
        assertEquals(StreamName.OFFER_NEW_HUB, StreamName.get("offer-new-hub"));
        assertEquals(QueueName.OFFER_INPUT_BUS, QueueName.get("offer-input-bus"));
        // In "dev" the plain name gives the -dev constant, the -dev name gives itself, and a name
        // with no dev constant, such as "prd-hub", gives null.
        environment("dev");
        assertEquals(StreamName.OFFER_NEW_HUB_DEV, StreamName.get("offer-new-hub"));
        assertEquals(StreamName.OFFER_NEW_HUB_DEV, StreamName.get("offer-new-hub-dev"));
        assertNull(StreamName.get("prd-hub"));
        assertEquals(QueueName.OFFER_INPUT_BUS_DEV, QueueName.get("offer-input-bus"));
    }

    @Test
    void eachStreamMapsToTheNamespaceOfItsSettings() {
        assertEquals("omni-behavior", StreamUtil.retrieveConfigKey(StreamName.CART_HUB));
        assertEquals("omni-tracker", StreamUtil.retrieveConfigKey(StreamName.LOG_HUB));
        assertEquals("omni-triggers", StreamUtil.retrieveConfigKey(StreamName.EMAIL_SEND_HUB));
        assertEquals("omni-offer-server", StreamUtil.retrieveConfigKey(StreamName.OFFER_INPUT_HUB));
        // A -dev stream maps to the -dev namespace, not to the plain one.
        assertEquals("omni-offer-server-dev", StreamUtil.retrieveConfigKey(StreamName.OFFER_UP_HUB_DEV));
    }
}
