/*
 * Wraps a java.util.logging Logger so callers can write messages with numbered {n} placeholders
 * that are filled from the trailing arguments. Each logging method first checks that its level is
 * enabled and only then builds the text, so disabled levels do no string work.
 */
package org.torrevio.commons.utils;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torrevio.commons.utils.logs.IFormatterLogger;
import org.torrevio.commons.utils.logs.JavaLoggingFormatterLogger;

public class FormatterLogger {

	/**
	 * Hands out the {@link IFormatterLogger} of one logging system for a class.
	 */
	public interface Implementator {
		IFormatterLogger getLogger(Class<?> clazz);
	}

	protected Logger logger;
	
	protected FormatterLogger(Logger logger){
		this.logger = logger;
	}
	
	/** Does text.replaceAll(("\\{" + i + "}"), String.valueOf(params[i])) for each param, with the replacement escaped */
	public static String substitute(String text, Object... params) {
		// Placeholders are replaced in index order. Any without a matching argument, such as {2}
		// when only two are given, stay as written.
		for(int i=0; i<params.length; i++) {
			Object p = params[i];
			// A null argument becomes the text null through String.valueOf. Example:
			// substitute("{0} costs {1}", "tea", "$3") gives "tea costs $3".
			text = text.replaceAll(("\\{"+i+"}"), safeRegexReplacement(String.valueOf(p)));
		}
		return text;
	}
	
	protected static String safeRegexReplacement(String replacement) {
		if(replacement==null)
			return "";
		// Backslashes are doubled before dollars are escaped. In the other order, the backslash
		// added before each dollar would be doubled too, and replaceAll would read the dollar as a
		// group reference.
		return replacement.replaceAll("\\\\", "\\\\\\\\")
						.replaceAll("\\$", "\\\\\\$");
	}
	
	public static FormatterLogger getLogger(Class<?> clazz){
		// Each call builds a new wrapper around the Logger named by the class's fully qualified
		// name.
		return new FormatterLogger(Logger.getLogger(clazz.getName()));
	}
	
	/**
	 * @return the implementator of the logging system this logger writes to, java.util.logging.
	 */
	public static Implementator getImplementation() {
		return JavaLoggingFormatterLogger.implementator();
	}

	public void log(IFormatterLogger.Level level, String string, Object... params) {
		// JavaLoggingFormatterLogger maps the level before the enabled check.
		Level implLevel = JavaLoggingFormatterLogger.getImplLevel(level);
		if (logger.isLoggable(implLevel))
			logger.log(implLevel, substitute(string, params));
	}

	public void debug(String string, Object... params) {
		if (logger.isLoggable(Level.FINE))
			logger.fine(substitute(string, params));
	}

	public void info(String string, Object... params) {
		if (logger.isLoggable(Level.INFO))
			logger.info(substitute(string, params));
	}
        
        public void info(boolean cond,String string, Object... params) {
		// Nothing is formatted or logged when cond is false.
		if (cond)
                    info(string, params);
	}

	public void error(String string, Object... params) {
		if (logger.isLoggable(Level.SEVERE))
			logger.log(Level.SEVERE, substitute(string,params));
	}
	
	public void error(Throwable e, String string, Object... params) {
		if (logger.isLoggable(Level.SEVERE))
			logger.log(Level.SEVERE, substitute(string,params), e);
	}

	public void warn(String string, Object... params) {
		if(logger.isLoggable(Level.WARNING))
			logger.warning(substitute(string, params));
	}
	
	public void warn(Throwable e, String string, Object... params) {
		if (logger.isLoggable(Level.WARNING))
			logger.log(Level.WARNING, substitute(string,params), e);
	}
	
	public void error(Throwable e) {
		if (logger.isLoggable(Level.SEVERE))
			logger.log(Level.SEVERE, null, e);
	}
	
	public void entering(String sourceMethod, String msg, Object... params) {
		if (logger.isLoggable(Level.FINE))
			logger.fine(substitute("{0} - Inicio. {1}", sourceMethod, substitute(msg,params)));
	}
	
	public void entering(String sourceMethod){
		if (logger.isLoggable(Level.FINE))
			logger.fine(substitute("{0} - Inicio", sourceMethod));
	}
	
	public void exiting(String sourceMethod, String msg, Object... result) {
		if (logger.isLoggable(Level.FINE))
			logger.fine(substitute("{0} - Fin. {1}", sourceMethod, substitute(msg,result)));
	}

	public void exiting(String sourceMethod) {
		if (logger.isLoggable(Level.FINE))
			logger.fine(substitute("{0} - Fin", sourceMethod));
	}
	
	public void addHandler(Handler handler){
		logger.addHandler(handler);
	}

}
