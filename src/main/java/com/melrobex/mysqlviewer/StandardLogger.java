package com.melrobex.mysqlviewer;

import com.mysql.jdbc.log.Log;

/**
 * Connector/J logger, named in the connection properties. With profileSQL the driver logs one
 * QUERY and one FETCH event per statement, each with "duration: N"; once saveLogsToBuffer has been
 * called they are collected in bufferedLog, where MySQL reads the timings of the last statement.
 */
public class StandardLogger implements Log {
	static StringBuffer bufferedLog = new StringBuffer();
	static boolean logToBuffer = false;

	public StandardLogger(String name) {
	}

	static void saveLogsToBuffer() {
		logToBuffer = true;
	}

	static void clearBuffer() {
		bufferedLog.setLength(0);
	}

	void log(Object message, Throwable exception) {
		if (logToBuffer) {
			bufferedLog.append(message).append('\n');
			if (exception != null)
				bufferedLog.append(exception).append('\n');
		}
	}

	public boolean isDebugEnabled() { return true; }
	public boolean isErrorEnabled() { return true; }
	public boolean isFatalEnabled() { return true; }
	public boolean isInfoEnabled() { return true; }
	public boolean isTraceEnabled() { return true; }
	public boolean isWarnEnabled() { return true; }
	public void logDebug(Object message) { log(message, null); }
	public void logDebug(Object message, Throwable exception) { log(message, exception); }
	public void logError(Object message) { log(message, null); }
	public void logError(Object message, Throwable exception) { log(message, exception); }
	public void logFatal(Object message) { log(message, null); }
	public void logFatal(Object message, Throwable exception) { log(message, exception); }
	public void logInfo(Object message) { log(message, null); }
	public void logInfo(Object message, Throwable exception) { log(message, exception); }
	public void logTrace(Object message) { log(message, null); }
	public void logTrace(Object message, Throwable exception) { log(message, exception); }
	public void logWarn(Object message) { log(message, null); }
	public void logWarn(Object message, Throwable exception) { log(message, exception); }
}
