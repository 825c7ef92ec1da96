/*
 * Adapts a java.util.logging Logger to IFormatterLogger. Each message method first asks the
 * wrapped logger whether its level is loggable, then prefixes the current indentation, fills the
 * {i} placeholders through substitute and hands the text to the logger. The indentation buffer
 * belongs to the instance and is shared by all message methods; indent and outdent change it
 * between calls. getImplLevel maps the five internal levels to java.util.logging levels, and
 * getLevel maps back by value ranges. The nested JavaLogging class lets FormatterLogger obtain
 * instances through implementator().
 */
package org.torrevio.commons.utils.logs;

import java.util.logging.Handler;
import java.util.logging.Logger;

import org.torrevio.commons.utils.FormatterLogger;

public class JavaLoggingFormatterLogger implements IFormatterLogger {
	/** Java Logging indent (tabs) */
	private StringBuffer dent;
	protected Logger logger;

	/**
	 * Factory returned by implementator(). Each getLogger call wraps a new instance, so two
	 * loggers obtained for the same class share the underlying Logger but not their indentation.
	 */
	private final static class JavaLogging implements FormatterLogger.Implementator {

		@Override
		public IFormatterLogger getLogger(Class<?> clazz) {
			return new JavaLoggingFormatterLogger(Logger.getLogger(clazz.getName()));
		}
	}

	/**
	 * Obtain the Logger
	 *
	 * @return the Java Logging logger
	 */
	public static JavaLoggingFormatterLogger getLogger(Class<?> clazz) {
		return new JavaLoggingFormatterLogger(Logger.getLogger(clazz.getName()));
	}

	protected JavaLoggingFormatterLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Replaces into a string the substrings: <code>{i}</code> with
	 * <code>params[i].toString()</code>
	 *
	 * @param text
	 *            the semi formatted string
	 * @param params
	 *            the values to be placed into <code>text</code>
	 * @return the string with the <code>text</code> formated into itself
	 */
	public static String substitute(String text, Object... params) {
		// Placeholders are replaced by index in ascending order, and each occurrence of the same
		// index is replaced. The pattern requires the closing brace, so "{1}" never matches inside
		// "{10}". Example: substitute("{0} of {1}", 3, null) gives "3 of null", because
		// String.valueOf turns a null element into "null".
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			text = text.replaceAll("\\{" + i + "}",
					safeRegexReplacement(String.valueOf(p)));
		}
		return text;
	}

	/**
	 * Convert a String to Java regex-safe String, that is a
	 * java.lang.String.replaceAll replacement argument
	 *
	 * @param replacement
	 *            the String to convert
	 * @return the string, converted into Java regex-safe String.
	 */
	protected static String safeRegexReplacement(String replacement) {
		// Backslashes must be doubled before dollars are escaped; in the reverse order the
		// backslash added before each '$' would be doubled again. Example: the text C:\a$1 becomes
		// C:\\a\$1, which replaceAll then writes back literally as C:\a$1.
		if (replacement == null) {
			return "";
		}
		return replacement.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$",
				"\\\\\\$");
	}

	@Override
	public void log(Level l, String string, Object... params) {
		// The loggability check comes before indentation and substitution, so a disabled level
		// costs no string building.
		java.util.logging.Level implLevel = getImplLevel(l);
		if (logger.isLoggable(implLevel)) {
			if (dent != null) {
				string = dent + string;
			}
			logger.log(implLevel, JavaLoggingFormatterLogger
					.substitute(string, params));
		}
	}

	@Override
	public void log(Level l, boolean cond, String string, Object... params) {
		if (cond) {
			// Passes the arguments on unchanged; when cond is false, nothing is evaluated or
			// logged.
			log(l, string, params);
		}
	}

	@Override
	public void trace(String string, Object... params) {
		// Uses FINER, the same level that getImplLevel gives for TRACE, so trace and log(TRACE,
		// ...) behave alike.
		if (logger.isLoggable(java.util.logging.Level.FINER)) {
			if (dent != null) {
				string = dent + string;
			}
			logger.finer(JavaLoggingFormatterLogger
					.substitute(string, params));
		}
	}

	@Override
	public void trace(boolean cond, String string, Object... params) {
		if (cond) {
			trace(string, params);
		}
	}

	@Override
	public void debug(String string, Object... params) {
		if (logger.isLoggable(java.util.logging.Level.FINE)) {
			if (dent != null) {
				string = dent + string;
			}
			logger.fine(JavaLoggingFormatterLogger
					.substitute(string, params));
		}
	}

	@Override
	public void debug(boolean cond, String string, Object... params) {
		if (cond) {
			debug(string, params);
		}
	}

	@Override
	public void info(String string, Object... params) {
		if (logger.isLoggable(java.util.logging.Level.INFO)) {
			if (dent != null) {
				string = dent + string;
			}
			logger.info(JavaLoggingFormatterLogger
					.substitute(string, params));
		}
	}

	@Override
	public void info(boolean cond, String string, Object... params) {
		if (cond) {
			info(string, params);
		}
	}

	@Override
	public void warn(String string, Object... params) {
		if (logger.isLoggable(java.util.logging.Level.WARNING)) {
			if (dent != null) {
				string = dent + string;
			}
			logger.warning(JavaLoggingFormatterLogger
					.substitute(string, params));
		}
	}

	@Override
	public void warn(Throwable e, String string, Object... params) {
		if (logger.isLoggable(java.util.logging.Level.WARNING)) {
			if (dent != null) {
				string = dent + string;
			}
			// The throwable is passed to Logger.log as the thrown value, so handlers receive it
			// separately from the formatted message.
			logger.log(
					java.util.logging.Level.WARNING,
					JavaLoggingFormatterLogger.substitute(string, params),
					e);
		}
	}

	@Override
	public void warn(boolean cond, String string, Object... params) {
		if (cond) {
			warn(string, params);
		}
	}

	@Override
	public void warn(boolean cond, Throwable e, String string, Object... params) {
		if (cond) {
			warn(e, string, params);
		}
	}

	@Override
	public void error(String string, Object... params) {
		if (logger.isLoggable(java.util.logging.Level.SEVERE)) {
			if (dent != null) {
				string = dent + string;
			}
			logger.log(java.util.logging.Level.SEVERE,
					JavaLoggingFormatterLogger.substitute(string, params));
		}
	}

	@Override
	public void error(Throwable e, String string, Object... params) {
		if (logger.isLoggable(java.util.logging.Level.SEVERE)) {
			if (dent != null) {
				string = dent + string;
			}
			logger.log(java.util.logging.Level.SEVERE,
					JavaLoggingFormatterLogger.substitute(string, params),
					e);
		}
	}

	@Override
	public void error(Throwable e) {
		if (logger.isLoggable(java.util.logging.Level.SEVERE)) {
			// Logs a null message with the throwable, so the current indentation is not applied
			// here.
			logger.log(java.util.logging.Level.SEVERE, null, e);
		}
	}

	@Override
	public void entering(String sourceMethod, String msg, Object... params) {
		// The indentation goes on the method name. msg is formatted with its params first, and
		// that result then fills {1}. Example: with one indent, entering("load", "id={0}", 7) logs
		// a tab followed by "load - Start. id=7".
		if (logger.isLoggable(java.util.logging.Level.FINE)) {
			if (dent != null) {
				sourceMethod = dent + sourceMethod;
			}
			logger.fine(JavaLoggingFormatterLogger.substitute(
					"{0} - Start. {1}", sourceMethod,
					JavaLoggingFormatterLogger.substitute(msg, params)));
		}
	}

	@Override
	public void entering(String sourceMethod) {
		if (logger.isLoggable(java.util.logging.Level.FINE)) {
			if (dent != null) {
				sourceMethod = dent + sourceMethod;
			}
			logger.fine(JavaLoggingFormatterLogger.substitute(
					"{0} - Start", sourceMethod));
		}
	}

	@Override
	public void exiting(String sourceMethod, String msg, Object... result) {
		if (logger.isLoggable(java.util.logging.Level.FINE)) {
			if (dent != null) {
				sourceMethod = dent + sourceMethod;
			}
			// Mirrors entering at the same FINE level, with "End" in place of "Start" and the
			// result values filling msg.
			logger.fine(JavaLoggingFormatterLogger.substitute(
					"{0} - End. {1}", sourceMethod,
					JavaLoggingFormatterLogger.substitute(msg, result)));
		}
	}

	@Override
	public void exiting(String sourceMethod) {
		if (logger.isLoggable(java.util.logging.Level.FINE)) {
			if (dent != null) {
				sourceMethod = dent + sourceMethod;
			}
			logger.fine(JavaLoggingFormatterLogger.substitute(
					"{0} - End", sourceMethod));
		}
	}

	/**
	 * @param handler
	 * @see java.util.logging.Logger#addHandler(java.util.logging.Handler)
	 */
	public void addHandler(Handler handler) {
		logger.addHandler(handler);
	}

	/**
	 * @return true if FINER messages are logged
	 * @see java.util.logging.Logger#isLoggable(java.util.logging.Level)
	 */
	@Override
	public boolean isTraceEnabled() {
		return logger.isLoggable(java.util.logging.Level.FINER);
	}


	@Override
	public boolean isDebugEnabled() {
		return logger.isLoggable(java.util.logging.Level.FINE);
	}



	@Override
	public boolean isInfoEnabled() {
		return logger.isLoggable(java.util.logging.Level.INFO);
	}



	@Override
	public boolean isWarnEnabled() {
		return logger.isLoggable(java.util.logging.Level.WARNING);
	}



	@Override
	public boolean isErrorEnabled() {
		return logger.isLoggable(java.util.logging.Level.SEVERE);
	}

	@Override
	public void indent() {
		// The buffer is created lazily, so loggers that never indent skip the prefix check's
		// concatenation entirely.
		if (dent == null) {
			dent = new StringBuffer();
		}
		dent.append('\t');
	}

	@Override
	public void outdent() {
		// Outdent at depth zero is ignored, so an extra outdent cannot make the buffer length
		// negative.
		if (dent != null && dent.length() > 0) {
			dent.setLength(dent.length() - 1);
		}
	}

	/** Implementator instance
	 * @return a java.util.logging based implementator
	 */
	public static FormatterLogger.Implementator implementator() {
		return new JavaLogging();
	}

	/** Convert internal level to java.util.logging instance
	 * @param level
	 * @return the matching java.util.logging level
	 */
	public static java.util.logging.Level getImplLevel(Level level) {
		// Covers every constant of the five-value enum, so the default branch only guards against
		// new constants being added later.
		switch (level) {
			case DEBUG:
				return java.util.logging.Level.FINE;
			case ERROR:
				return java.util.logging.Level.SEVERE;
			case INFO:
				return java.util.logging.Level.INFO;
			case TRACE:
				return java.util.logging.Level.FINER;
			case WARNING:
				return java.util.logging.Level.WARNING;
			default:
				throw new IllegalArgumentException("Unrecognized level "+level);
		}
	}

	@Override
	public Level getLevel() {
		// Loggers without an own level inherit it from their ancestors
		Logger current = logger;
		// Walks up the parent chain until some logger has an explicit level; returns null if none
		// in the chain has one.
		java.util.logging.Level level = current.getLevel();
		while (level == null && current.getParent() != null) {
			current = current.getParent();
			level = current.getLevel();
		}
		if (level == null) {
			return null;
		}
		// Maps by range, not by equality. Example: CONFIG (700) lies between FINE (500) and INFO
		// (800), so it maps to DEBUG. FINER (400), FINEST (300) and ALL map to TRACE, and OFF maps
		// to ERROR.
		int iLevel = level.intValue();
		if (iLevel < java.util.logging.Level.FINE.intValue()) {
			return Level.TRACE;
		} else if (iLevel >= java.util.logging.Level.FINE.intValue() && iLevel < java.util.logging.Level.INFO.intValue()) {
			return Level.DEBUG;
		} else if (iLevel >= java.util.logging.Level.INFO.intValue() && iLevel < java.util.logging.Level.WARNING.intValue()) {
			return Level.INFO;
		} else if (iLevel >= java.util.logging.Level.WARNING.intValue() && iLevel < java.util.logging.Level.SEVERE.intValue()) {
			return Level.WARNING;
		} else if (iLevel >= java.util.logging.Level.SEVERE.intValue()) {
			return Level.ERROR;
		} else {
			return null;
		}
	}

	/**
	 * Wraps the parent in a new instance, so the returned logger starts with no indentation.
	 */
	@Override
	public IFormatterLogger getParent() {
		// The root logger has no parent.
		return logger.getParent() != null ? new JavaLoggingFormatterLogger(logger.getParent()) : null;
	}
}
