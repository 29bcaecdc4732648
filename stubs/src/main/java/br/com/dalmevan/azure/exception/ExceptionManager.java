// Stand-in for the maker's ExceptionManager, which no registry serves: instead of a blob, each
// exception is logged with its message under its container.
package br.com.dalmevan.azure.exception;

import br.com.dalmevan.azure.model.ExceptionContainerEnum;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExceptionManager {

	private static final Logger LOG = Logger.getLogger(ExceptionManager.class.getName());
	private static final ExceptionManager INSTANCE = new ExceptionManager();

	public static ExceptionManager getInstance() {
		return INSTANCE;
	}

	public void addExceptionToBlobStorage(Level level, ExceptionContainerEnum container, Exception exception, String message) throws IOException {
		LOG.log(level, container + ": " + message, exception);
	}
}
