package com.av.comm.example.mem;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MemNetworkExampleTest {

	@Test(timeout = 10000)
	public void nineGreetingsArriveInOrderThroughA32ByteRing() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			// returns once the client has closed the link
			MemNetworkExample.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		List<String> expected = new ArrayList<String>();
		List<String> greetings = new ArrayList<String>();
		for (int i = 0; i < 9; i++) {
			expected.add("greetings " + i);
		}
		for (String line : out.toString().split("\\R")) {
			if (line.startsWith("greetings")) {
				greetings.add(line);
			}
		}
		assertEquals(expected, greetings);
	}
}
