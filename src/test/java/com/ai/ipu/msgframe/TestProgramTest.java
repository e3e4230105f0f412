/*
 * Captures standard output while Test.main runs and expects exactly ACTIVE_MQ. The finally block
 * restores System.out even if main throws.
 */
package com.ai.ipu.msgframe;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class TestProgramTest {

	@org.junit.Test
	public void printsTheActiveMqClusterType() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("ACTIVE_MQ", printed.toString().trim());
	}
}
