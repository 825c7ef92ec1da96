package org.torrevio.commons.utils;

import java.util.ArrayList;
import java.util.List;

import org.torrevio.commons.utils.logs.IFormatterLogger;
import org.torrevio.commons.utils.logs.IFormatterLogger.Level;

/**
 * Server-side logger that can hold its lines back: after {@link #hold()} the lines of the calling
 * thread are kept, with their indentation, until {@link #flush()} writes them out together to the
 * {@link IFormatterLogger} of the given implementation. Each thread has its own indentation and held
 * lines, so requests served at once do not mix.
 */
public class BufferLogger {

	private static class Line {
		private final Level level;
		private final Throwable error;
		private final String text;

		Line(Level level, Throwable error, String text) {
			this.level = level;
			this.error = error;
			this.text = text;
		}
	}

	/** Indentation and held lines (null while not holding) of one thread. */
	private static class State {
		private final StringBuilder dent = new StringBuilder();
		private List<Line> held;
	}

	private final IFormatterLogger logger;
	private final ThreadLocal<State> state = ThreadLocal.withInitial(State::new);

	protected BufferLogger(IFormatterLogger logger) {
		this.logger = logger;
	}

	public static BufferLogger getLogger(Class<?> clazz, FormatterLogger.Implementator implementator) {
		return new BufferLogger(implementator.getLogger(clazz));
	}

	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void trace(String msg, Object... params) {
		log(Level.TRACE, logger.isTraceEnabled(), null, msg, params);
	}

	public void debug(String msg, Object... params) {
		log(Level.DEBUG, logger.isDebugEnabled(), null, msg, params);
	}

	public void info(String msg, Object... params) {
		log(Level.INFO, logger.isInfoEnabled(), null, msg, params);
	}

	public void warn(String msg, Object... params) {
		log(Level.WARNING, logger.isWarnEnabled(), null, msg, params);
	}

	public void warn(Throwable e, String msg, Object... params) {
		log(Level.WARNING, logger.isWarnEnabled(), e, msg, params);
	}

	public void error(Throwable e, String msg, Object... params) {
		log(Level.ERROR, logger.isErrorEnabled(), e, msg, params);
	}

	public void indent() {
		state.get().dent.append('\t');
	}

	public void outdent() {
		StringBuilder dent = state.get().dent;
		if (dent.length() > 0) {
			dent.setLength(dent.length() - 1);
		}
	}

	/**
	 * Keeps the next lines of this thread back until {@link #flush()}.
	 */
	public void hold() {
		State s = state.get();
		if (s.held == null) {
			s.held = new ArrayList<Line>();
		}
	}

	/**
	 * Writes out the lines held by this thread and stops holding.
	 */
	public void flush() {
		State s = state.get();
		List<Line> held = s.held;
		s.held = null;
		if (held != null) {
			for (Line line : held) {
				write(line);
			}
		}
	}

	private void log(Level level, boolean enabled, Throwable e, String msg, Object... params) {
		if (!enabled) {
			return;
		}
		State s = state.get();
		Line line = new Line(level, e, s.dent + FormatterLogger.substitute(msg, params));
		if (s.held != null) {
			s.held.add(line);
		} else {
			write(line);
		}
	}

	private void write(Line line) {
		if (line.error == null) {
			logger.log(line.level, line.text);
		} else if (line.level == Level.WARNING) {
			logger.warn(line.error, line.text);
		} else {
			logger.error(line.error, line.text);
		}
	}
}
