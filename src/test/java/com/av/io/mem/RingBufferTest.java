/*
 * Tests RingBuffer's blocking streams, with one single-thread executor playing the other end. A
 * writer waits while the ring is full and a reader waits until bytes arrive. Closing the ring
 * still lets readers drain the buffered bytes, then ends reads with -1 and makes any waiting or
 * later write fail with an IOException.
 */
package com.av.io.mem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class RingBufferTest {

	/**
	 * shutdownNow in stop interrupts any task still waiting on a ring.
	 */
	private final ExecutorService other = Executors.newSingleThreadExecutor();

	@After
	public void stop() {
		other.shutdownNow();
	}

	@Test(timeout = 5000)
	public void writerAndReaderWaitForEachOtherThroughASmallRing() throws Exception {
		// Sending 100 bytes through an 8-byte ring makes the writer fill it and wait for the
		// reader many times.
		final RingBuffer ring = new RingBuffer(8);
		final byte[] sent = new byte[100];
		for (int i = 0; i < sent.length; i++) {
			sent[i] = (byte) i;
		}
		// the writer blocks while the ring is full, the reader blocks until bytes are there
		Future<?> writer = other.submit(new Callable<Void>() {
			@Override
			public Void call() throws IOException {
				ring.getOutputStream().write(sent);
				return null;
			}
		});
		byte[] received = new byte[sent.length];
		InputStream in = ring.getInputStream();
		for (int n = 0; n < received.length;) {
			// A read may return fewer bytes than asked, so the counts are summed until all 100 are
			// in.
			n += in.read(received, n, received.length - n);
		}
		writer.get(1, TimeUnit.SECONDS);
		assertArrayEquals(sent, received);
	}

	@Test(timeout = 5000)
	public void closeDrainsThenEndsReadsAndFailsWrites() throws Exception {
		final RingBuffer ring = new RingBuffer(4);
		// Fills the 4-byte ring to capacity, so the next write has to wait.
		ring.getOutputStream().write(new byte[] { 1, 2, 3, 4 });
		// a writer waiting on the full ring fails when the ring is closed
		Future<?> writer = other.submit(new Callable<Void>() {
			@Override
			public Void call() throws IOException {
				ring.getOutputStream().write(5);
				return null;
			}
		});
		// Gives the writer time to block on the full ring before close.
		Thread.sleep(100);
		ring.close();
		try {
			writer.get(1, TimeUnit.SECONDS);
			fail("write into a closed ring");
		} catch (java.util.concurrent.ExecutionException e) {
			// The writer's failure arrives wrapped in ExecutionException, and its cause must be
			// exactly IOException.
			assertEquals(IOException.class, e.getCause().getClass());
		}
		byte[] buf = new byte[8];
		// The four bytes written before close can still be read, and only then does the stream
		// report its end.
		assertEquals(4, ring.getInputStream().read(buf));
		assertEquals(-1, ring.getInputStream().read(buf));
	}

	@Test(timeout = 5000)
	public void closeWakesAWaitingReader() throws Exception {
		final RingBuffer ring = new RingBuffer(4);
		Future<Integer> reader = other.submit(new Callable<Integer>() {
			@Override
			public Integer call() throws IOException {
				// Waits on an empty ring until close makes the read return -1.
				return ring.getInputStream().read();
			}
		});
		Thread.sleep(100);
		ring.close();
		assertEquals(-1, (int) reader.get(1, TimeUnit.SECONDS));
	}
}
