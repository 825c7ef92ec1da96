/*
 * Adapts a log4j Logger to the IFormatterLogger interface. Each message call first checks whether
 * log4j has the level enabled. It then prefixes the current indentation and replaces {n}
 * placeholders with the string forms of the arguments before passing the text to log4j. Instances
 * come from the static getLogger or from the Implementator returned by implementator(), and both
 * wrap Logger.getLogger(clazz). Indentation is mutable per-instance state: indent and outdent
 * change it, and every call that takes a message or method name applies it.
 */
package org.torrevio.commons.utils.logs;

import org.apache.log4j.Logger;
import org.torrevio.commons.utils.FormatterLogger;

/**
 * An implementation of a {@link IFormatterLogger} which delegates to an internal log4j {@link Logger}.
 * <p>
 */
public class Log4JFormatterLogger implements IFormatterLogger {

    /**
     * Lets FormatterLogger obtain log4j-backed loggers without knowing this class, creating one
     * wrapper per request.
     */
    private final static class Log4JLogging implements FormatterLogger.Implementator {

        @Override
        public IFormatterLogger getLogger(Class<?> clazz) {
            return new Log4JFormatterLogger(Logger.getLogger(clazz));
        }
    }

    public static Log4JFormatterLogger getLogger(Class<?> clazz) {
        return new Log4JFormatterLogger(Logger.getLogger(clazz));
    }

    protected Logger logger;

    /**
     * Stays null until the first indent(); after that it holds one tab for each indent() not yet
     * undone by outdent().
     */
    private StringBuffer dent;

    protected Log4JFormatterLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Substitutes params instead of {n} (n is number of param starting from 0)
     * 
     * @param text
     * @param params
     */
    public static String substitute(String text, Object... params) {
        // Parameters are applied in index order, so a value that itself contains a later
        // placeholder is expanded too: substitute("{0}-{1}", "a{1}", "b") gives "a{1}-{1}" after
        // i=0, then "ab-b". A null parameter becomes "null", and placeholders past the last
        // parameter are left as written.
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            text = text.replaceAll("\\{" + i + "}", safeRegexReplacement(String.valueOf(p)));
        }
        return text;
    }

    /**
     * Escapes a value for use as a replaceAll replacement, where backslash and dollar are special.
     * Backslashes must be doubled first; otherwise the backslash inserted before each dollar would
     * itself be doubled. For example, "C:\x $5" becomes "C:\\x \$5".
     */
    protected static String safeRegexReplacement(String replacement) {
        if (replacement==null){
            return "";
        }
        return replacement
                .replaceAll("\\\\", "\\\\\\\\")
                .replaceAll( "\\$", "\\\\\\$" );
    }

    @Override
    public void log(Level level, String string, Object... params) {
        // Throws IllegalArgumentException for a level with no mapping, even when logging would be
        // disabled.
        org.apache.log4j.Level implLevel = getImplLevel(level);
        // Checking the level before indenting and substituting means disabled messages cost no
        // string work.
        if (logger.isEnabledFor(implLevel)) {
            if (dent != null) string = dent + string;
            logger.log(implLevel, substitute(string, params));
        }
    }

    @Override
    public void log(Level level, boolean cond, String string, Object... params) {
        if (cond) {
            log(level, string, params);
        }
    }

    @Override
    public void trace(String string, Object... params) {
        if (logger.isEnabledFor(org.apache.log4j.Level.TRACE)) {
            if (dent != null) string = dent + string;
            logger.trace(substitute(string, params));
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
        if (logger.isEnabledFor(org.apache.log4j.Level.DEBUG)) {
            if (dent != null) string = dent + string;
            logger.debug(substitute(string, params));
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
        if (logger.isEnabledFor(org.apache.log4j.Level.INFO)) {
            if (dent != null) string = dent + string;
            logger.info(substitute(string, params));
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
        if (logger.isEnabledFor(org.apache.log4j.Level.WARN)) {
            if (dent != null) string = dent + string;
            logger.warn(substitute(string, params));
        }
    }

    @Override
    public void warn(Throwable e, String string, Object... params) {
        if (logger.isEnabledFor(org.apache.log4j.Level.WARN)) {
            if (dent != null) string = dent + string;
            logger.log(org.apache.log4j.Level.WARN, substitute(string, params), e);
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
        if (logger.isEnabledFor(org.apache.log4j.Level.ERROR)) {
            if (dent != null) string = dent + string;
            logger.log(org.apache.log4j.Level.ERROR, substitute(string, params));
        }
    }

    @Override
    public void error(Throwable e, String string, Object... params) {
        if (logger.isEnabledFor(org.apache.log4j.Level.ERROR)) {
            if (dent != null) string = dent + string;
            logger.log(org.apache.log4j.Level.ERROR, substitute(string, params), e);
        }
    }

    @Override
    public void error(Throwable e) {
        if (logger.isEnabledFor(org.apache.log4j.Level.ERROR)) {
            // A null message is passed so that log4j records only the throwable, and no
            // indentation is added here.
            logger.log(org.apache.log4j.Level.ERROR, null, e);
        }
    }

    @Override
    public void entering(String sourceMethod, String msg, Object... params) {
        if (logger.isEnabledFor(org.apache.log4j.Level.TRACE)) {
            if (dent != null) sourceMethod = dent + sourceMethod;
            // The message is formatted with its own params first, and the result is then inserted
            // as {1}. Going through safeRegexReplacement, any $ or \ in it is kept literally. For
            // example, entering("load", "id={0}", 7) logs "load - Start. id=7", with the tabs
            // before "load".
            logger.trace(substitute("{0} - Start. {1}", sourceMethod, substitute(msg, params)));
        }
    }

    @Override
    public void entering(String sourceMethod) {
        if (logger.isEnabledFor(org.apache.log4j.Level.TRACE)) {
            if (dent != null) sourceMethod = dent + sourceMethod;
            logger.trace(substitute("{0} - Start", sourceMethod));
        }
    }

    @Override
    public void exiting(String sourceMethod, String msg, Object... result) {
        if (logger.isEnabledFor(org.apache.log4j.Level.TRACE)) {
            if (dent != null) sourceMethod = dent + sourceMethod;
            // Mirrors entering with "End" in place of "Start"; the result values fill the
            // placeholders in msg.
            logger.trace(substitute("{0} - End. {1}", sourceMethod, substitute(msg, result)));
        }
    }

    @Override
    public void exiting(String sourceMethod) {
        if (logger.isEnabledFor(org.apache.log4j.Level.TRACE)) {
            if (dent != null) sourceMethod = dent + sourceMethod;
            logger.trace(substitute("{0} - End", sourceMethod));
        }
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isEnabledFor(org.apache.log4j.Level.TRACE);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isEnabledFor(org.apache.log4j.Level.DEBUG);
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isEnabledFor(org.apache.log4j.Level.INFO);
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isEnabledFor(org.apache.log4j.Level.WARN);
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isEnabledFor(org.apache.log4j.Level.ERROR);
    }

    @Override
    public void indent() {
        // Each call adds one tab, so after two calls every message starts with two tabs.
        if (dent == null) dent = new StringBuffer();
        dent.append('\t');
    }

    @Override
    public void outdent() {
        // Calling outdent at zero depth does nothing, so unbalanced calls never make the length
        // negative.
        if (dent != null && dent.length() > 0) {
            dent.setLength(dent.length() - 1);
        }
    }

    /**
     * Implementator for log4j
     * 
     * @return implementator for log4j
     */
    public static FormatterLogger.Implementator implementator() {
        return new Log4JLogging();
    }

    private org.apache.log4j.Level getImplLevel(Level level) {
        // Only WARNING differs in name from its log4j counterpart, mapping to WARN.
        switch (level) {
        case DEBUG:
            return org.apache.log4j.Level.DEBUG;
        case ERROR:
            return org.apache.log4j.Level.ERROR;
        case INFO:
            return org.apache.log4j.Level.INFO;
        case TRACE:
            return org.apache.log4j.Level.TRACE;
        case WARNING:
            return org.apache.log4j.Level.WARN;
        default:
            throw new IllegalArgumentException("Unrecognized level " + level);
        }
    }

    @Override
    public Level getLevel() {
        // log4j's getLevel returns only a level set directly on this logger, and null when the
        // level is inherited. In that case, and for log4j levels with no counterpart here, the
        // method returns null.
        org.apache.log4j.Level level = logger.getLevel();
        if (org.apache.log4j.Level.TRACE.equals(level))
            return Level.TRACE;
        if (org.apache.log4j.Level.DEBUG.equals(level))
            return Level.DEBUG;
        if (org.apache.log4j.Level.INFO.equals(level))
            return Level.INFO;
        if (org.apache.log4j.Level.WARN.equals(level))
            return Level.WARNING;
        if (org.apache.log4j.Level.ERROR.equals(level))
            return Level.ERROR;

        return null;
    }

    @Override
    public IFormatterLogger getParent() {
        // The parent is wrapped in a fresh instance, so it starts with no indentation and does not
        // share this logger's depth.
        return new Log4JFormatterLogger(logger.getParent() instanceof Logger ? (Logger) logger.getParent() : null);
    }

}
