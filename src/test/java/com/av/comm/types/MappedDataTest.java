/*
 * Checks both MappedData formats: the copy constructors carry over sequence number, type, names
 * and payload, setting names flags a buffer reallocation that stays set until isReallocatedBuffer
 * is called with true, and setBuffer with true on a reused array ignores its old bytes.
 */
package com.av.comm.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MappedDataTest {

	/**
	 * Fills in a file type, both names and the five-byte payload "hello", and returns the same
	 * subtype it was given.
	 */
	private static <T extends MappedData> T message(T data) {
		data.setType(MappedData1.TYPE_FILE);
		data.setSrcName("alice");
		data.setDstName("bob");
		data.setData("hello".getBytes(), 0, 5);
		return data;
	}

	private static void assertDuplicate(MappedData expected, MappedData copy) {
		assertEquals(expected.getSeqNo(), copy.getSeqNo());
		assertEquals(expected.getType(), copy.getType());
		assertEquals("alice", copy.getSrcName());
		assertEquals("bob", copy.getDstName());
		assertEquals("hello", copy.getDataAsString());
	}

	@Test
	public void copyConstructorsDuplicateTheMessage() {
		MappedData1 one = message(new MappedData1(0));
		assertDuplicate(one, new MappedData1(one));
		MappedData2 two = message(new MappedData2());
		assertDuplicate(two, new MappedData2(two));
	}

	@Test
	public void reallocationStaysFlaggedUntilTheCallerChecks() {
		for (MappedData data : new MappedData[] { new MappedData1(0), new MappedData2() }) {
			data.setSrcName("alice");
			data.setDstName("");
			// Setting names leaves the reallocation flag up, and calling with true is the check
			// the flag waits for.
			assertTrue(data.isReallocatedBuffer(true));
		}
	}

	@Test
	public void initializingAReusedArrayIgnoresItsOldBytes() {
		byte[] reused = new byte[64];
		Arrays.fill(reused, (byte) 1);
		MappedData2 data = new MappedData2();
		// The true argument makes setBuffer initialize the array, so its old 1-bytes show up as
		// neither names nor payload.
		assertTrue(data.setBuffer(reused, true));
		// A 64-byte array gives a length of 56.
		assertEquals(56, data.getLength());
		assertEquals("", data.getSrcName() + data.getDstName() + data.getDataAsString());
	}
}
