// Stand-in for the maker's javautils LibratoAPI: Librato is a metrics service that can't be had here,
// so each measure is logged with its source.
package br.com.dalmevan.javautils.utils;

import java.util.logging.Logger;

public class LibratoAPI {

	private static final Logger LOG = Logger.getLogger(LibratoAPI.class.getName());
	private final String source;

	public LibratoAPI(String source) {
		this.source = source;
	}

	public void add(String name, double value) {
		LOG.info(source + " " + name + "=" + value);
	}
}
