// Stand-in for the maker's javautils ConfigurationLoader, which no registry serves: the application
// config of Typesafe Config (application.conf, system properties); the environment is its "environment" key.
package br.com.dalmevan.javautils.utils;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

public class ConfigurationLoader {

	public static Config getApplicationConfig() {
		return ConfigFactory.load();
	}

	public static Config getApplicationConfigItem(String path) {
		return getApplicationConfig().getConfig(path);
	}

	public static String getEnvironment() {
		Config config = getApplicationConfig();
		return config.hasPath("environment") ? config.getString("environment") : "";
	}
}
