package org.torrevio.commons.utils.logs;

public interface IFormatterLogger {
	public enum Level {
		TRACE, DEBUG, INFO, WARNING, ERROR;
	}

	/**
	 * Default log method
	 *
	 * @param msg
	 * @param params
	 */
	public void log(Level l, String msg, Object... params);

	/**
	 * Conditional default log method
	 *
	 * @param cond
	 *            condition to execute the log
	 * @param msg
	 * @param params
	 */
	public void log(Level l, boolean cond, String msg, Object... params);

	/**
	 * Default trace log method
	 *
	 * @param msg
	 * @param params
	 */
	public void trace(String msg, Object... params);

	/**
	 * Conditional trace log method
	 *
	 * @param cond
	 *            condition to execute the log
	 * @param msg
	 * @param params
	 */
	public void trace(boolean cond, String msg, Object... params);

	/**
	 * Default debug log method
	 *
	 * @param msg
	 * @param params
	 */
	public void debug(String msg, Object... params);

	/**
	 * Conditional debug log method
	 *
	 * @param cond
	 *            condition to execute the log
	 * @param msg
	 * @param params
	 */
	public void debug(boolean cond, String msg, Object... params);

	/**
	 * Default info log method
	 *
	 * @param msg
	 * @param params
	 */
	public void info(String msg, Object... params);

	/**
	 * Conditional info log method
	 *
	 * @param cond
	 *            condition to execute the log
	 * @param msg
	 * @param params
	 */
	public void info(boolean cond, String msg, Object... params);

	/**
	 * Default warn log method
	 *
	 * @param msg
	 * @param params
	 */
	public void warn(String msg, Object... params);

	/**
	 * Default warn log method with error
	 *
	 * @param msg
	 * @param params
	 */
	public void warn(Throwable e, String msg, Object... params);

	/**
	 * Conditional warn log method
	 *
	 * @param cond
	 *            condition to execute the log
	 * @param msg
	 * @param params
	 */
	public void warn(boolean cond, String msg, Object... params);

	/**
	 * Conditional warn log method with error
	 *
	 * @param cond
	 *            condition to execute the log
	 * @param msg
	 * @param params
	 */
	public void warn(boolean cond, Throwable e, String msg, Object... params);

	/**
	 * Default error log method
	 *
	 * @param msg
	 * @param params
	 */
	public void error(String msg, Object... params);

	/**
	 * Default error log method
	 *
	 * @param msg
	 * @param params
	 */
	public void error(Throwable e, String msg, Object... params);

	/**
	 * Default error log method
	 *
	 * @param e
	 */
	public void error(Throwable e);

	/**
	 * "Entering" log following java.util.logging convention
	 *
	 * @param sourceMethod
	 * @param msg
	 * @param params
	 */
	public void entering(String sourceMethod, String msg, Object... params);

	/**
	 * "Entering" log following java.util.logging convention
	 *
	 * @param sourceMethod
	 */
	public void entering(String sourceMethod);

	/**
	 * "Exiting" log following java.util.logging convention
	 *
	 * @param sourceMethod
	 * @param msg
	 * @param result
	 */
	public void exiting(String sourceMethod, String msg, Object... result);

	/**
	 * "Exiting" log following java.util.logging convention
	 *
	 * @param sourceMethod
	 */
	public void exiting(String sourceMethod);

	/**
	 * Test if log it's going to be done on trace level
	 *
	 * @return true if it's a log trace level
	 */
	public boolean isTraceEnabled();

	/**
	 * Test if log it's going to be done on debug level
	 *
	 * @return true if it's a log debug level
	 */
	public boolean isDebugEnabled();

	/**
	 * Test if log it's going to be done on info level
	 *
	 * @return true if it's a log info level
	 */
	public boolean isInfoEnabled();

	/**
	 * Test if log it's going to be done on warn level
	 *
	 * @return true if it's a log warn level
	 */
	public boolean isWarnEnabled();

	/**
	 * Test if log it's going to be done on error level
	 *
	 * @return true if it's a log error level
	 */
	public boolean isErrorEnabled();

	/**
	 * Indents the logging messages so following steps are indented in a
	 * tree-like structure of that way. To outdent this structure one must call
	 * outdent
	 *
	 */
	public void indent();

	/**
	 * Outdents the logging messages so following steps are outdented in a
	 * tree-like structure. Must have been called previously an indent
	 * invocation.
	 *
	 */
	public void outdent();

	/** Get level from logger configuration
	 * @return the logger level
	 */
	public Level getLevel();

	/** Get parent logger
	 * @return the parent logger
	 */
	public IFormatterLogger getParent();

}
