// Stand-in for the maker's javautils LoggerFactory, which no registry serves: java.util.logging loggers.
package br.com.dalmevan.javautils.utils;

import java.util.logging.Logger;

public class LoggerFactory {

	public static Logger get(Class<?> type) {
		return Logger.getLogger(type.getName());
	}

	public static Logger get(Class<?> type, String name) {
		return Logger.getLogger(type.getName() + "." + name);
	}
}
