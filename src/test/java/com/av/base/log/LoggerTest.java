/*
 * Checks that Log.e writes a line tagged with the level and the tag to System.out, and that a
 * CommonLogger enables only the levels allowed by the level set for its name.
 */
package com.av.base.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.av.CommonLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LoggerTest {

	@Test
	public void aLoggerTagsItsLinesWithItsName() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// An autoflushing stream captures the output; the finally block puts the real stdout back
		// even if logging throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Log.e("LoggerTest", "hello");
		} finally {
			System.setOut(stdout);
		}
		// The captured text is the failure message, so a mismatch shows what was printed.
		assertTrue(printed.toString(), printed.toString().contains("ERROR  LoggerTest "));
	}

	@Test
	public void aCommonLoggerFollowsTheLevelSetForItsName() {
		Logger logger = new CommonLogger();
		// named the way the registry names the loggers it creates
		logger.name = "LoggerTest.common";
		CommonLogger.setLogLevel("LoggerTest.common", Level.ERROR);
		// With ERROR set, the lower WARN level must be off.
		assertFalse(logger.isEnabled(Level.WARN));
		assertTrue(logger.isEnabled(Level.ERROR));
	}
}
