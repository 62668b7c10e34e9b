/*
 * Checks that SGLog hands its text to the registered listener. It keeps the last twenty lines,
 * oldest first, each message after four spaces, and byte dumps, short dumps and exceptions go the
 * same way.
 */
package com.galdalor.argamelobby.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SGLogTest {
	private String text = "";

	/**
	 * The listener receives the whole kept text each time, so the newest entry is its last line.
	 */
	private String lastLine() {
		String[] lines = text.split("\n");
		return lines[lines.length - 1];
	}

	@After
	public void tearDown() {
		// The listener is static, so each test clears it to keep it from reaching the next test.
		SGLog.setTextChangeLis(null);
	}

	@Test
	public void listenerGetsTheLastTwentyLinesOldestFirst() {
		SGLog.setTextChangeLis(str -> text = str);
		for (int i = 0; i < 25; i++) {
			SGLog.msg("line " + i);
		}
		String[] lines = text.split("\n");
		assertEquals(20, lines.length);
		assertTrue(lines[0], lines[0].endsWith("    line 5"));
		assertTrue(lines[19], lines[19].endsWith("    line 24"));
	}

	@Test
	public void dumpAndExceptionGoThroughTheListener() {
		SGLog.setTextChangeLis(str -> text = str);
		// Dumps print count items from the offset in lowercase hex, two digits for bytes and four
		// for shorts, each followed by a space.
		SGLog.dump(new byte[] { 1, 2, 0x1f, 4 }, 1, 3);
		assertTrue(lastLine(), lastLine().endsWith("    02 1f "));
		SGLog.dump(new short[] { 1, 0x2a0, 3 }, 1, 2);
		assertTrue(lastLine(), lastLine().endsWith("    02a0 "));
		SGLog.exception(new IllegalStateException("gatt lost"));
		assertTrue(text, text.contains("java.lang.IllegalStateException: gatt lost"));
	}
}
