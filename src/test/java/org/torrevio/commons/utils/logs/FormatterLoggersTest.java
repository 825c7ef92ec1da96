/*
 * Checks that the formatter loggers fill {n} placeholders, drop messages below INFO, turn each
 * indent level into a leading tab and map their levels onto java.util.logging or log4j. A handler
 * or appender attached to the underlying logger collects the rendered lines into a list for
 * comparison.
 */
package org.torrevio.commons.utils.logs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.torrevio.commons.utils.BufferLogger;

public class FormatterLoggersTest {
	private final List<String> lines = new ArrayList<String>();

	private Logger julLogger(Class<?> clazz) {
		Logger logger = Logger.getLogger(clazz.getName());
		// Without parent handlers, records go only to the collecting handler and not to the
		// console.
		logger.setUseParentHandlers(false);
		logger.setLevel(java.util.logging.Level.INFO);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				// A thrown exception's message is appended after " !", so the error line ends in
				// "!boom".
				lines.add(record.getLevel() + " " + record.getMessage() + (record.getThrown() != null ? " !" + record.getThrown().getMessage() : ""));
			}

			public void flush() {
			}

			public void close() {
			}
		});
		return logger;
	}

	@Test
	public void javaLoggingWritesSubstitutedMessagesAtItsLevels() {
		julLogger(FormatterLoggersTest.class);
		IFormatterLogger logger = JavaLoggingFormatterLogger.getLogger(FormatterLoggersTest.class);
		logger.debug("hidden {0}", 1);
		logger.info("{0} costs {1}$", "tea", 2);
		logger.indent();
		logger.log(IFormatterLogger.Level.WARNING, "low {0}", "stock");
		logger.outdent();
		logger.error(new IllegalStateException("boom"), "failed {0}", "save");
		// debug is filtered out at INFO, warning and error map to WARNING and SEVERE, and the
		// indented line carries one tab.
		assertEquals(Arrays.asList("INFO tea costs 2$", "WARNING \tlow stock", "SEVERE failed save !boom"), lines);
		assertEquals(IFormatterLogger.Level.INFO, logger.getLevel());
	}

	@Test
	public void log4jWritesSubstitutedMessagesAtItsLevels() {
		org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(Log4JFormatterLogger.class);
		log4j.setLevel(org.apache.log4j.Level.INFO);
		log4j.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				lines.add(event.getLevel() + " " + event.getRenderedMessage());
			}

			public boolean requiresLayout() {
				return false;
			}

			public void close() {
			}
		});
		IFormatterLogger logger = Log4JFormatterLogger.implementator().getLogger(Log4JFormatterLogger.class);
		logger.debug("hidden");
		logger.indent();
		// {1} comes first, so the arguments come out swapped as "b and a".
		logger.info("{1} and {0}", "a", "b");
		logger.outdent();
		logger.warn("{0}", "careful");
		assertEquals(Arrays.asList("INFO \tb and a", "WARN careful"), lines);
	}

	@Test
	public void bufferLoggerHoldsLinesUntilFlush() {
		julLogger(BufferLogger.class);
		BufferLogger logger = BufferLogger.getLogger(BufferLogger.class, JavaLoggingFormatterLogger.implementator());
		// hold keeps lines back until flush, which writes them in order with their indents; debug
		// never appears, and after flush info goes straight through.
		logger.hold();
		logger.info("first {0}", 1);
		logger.indent();
		logger.warn("second");
		logger.outdent();
		logger.debug("hidden");
		assertEquals(Arrays.asList(), lines);
		logger.flush();
		logger.info("third");
		assertEquals(Arrays.asList("INFO first 1", "WARNING \tsecond", "INFO third"), lines);
	}
}
