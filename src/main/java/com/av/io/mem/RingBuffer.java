package com.av.io.mem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Fixed-size byte ring shared by one writing and one reading thread. A read blocks until bytes are
 * there and returns -1 once the ring is closed and drained. A write blocks while the ring has no
 * room and fails once the ring is closed; a write that fits into the ring goes in as a whole.
 */
public class RingBuffer {

	private final byte[] ring;
	private int head = 0; // index of the next byte to read
	private int count = 0; // number of bytes to read
	private boolean closed = false;

	private final InputStream inputStream = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return RingBuffer.this.read(b, off, len);
		}

		@Override
		public void close() {
			RingBuffer.this.close();
		}
	};

	private final OutputStream outputStream = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			RingBuffer.this.write(b, off, len);
		}

		@Override
		public void close() {
			RingBuffer.this.close();
		}
	};

	public RingBuffer(int size) {
		ring = new byte[size];
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	private synchronized int read(byte[] b, int off, int len) throws IOException {
		while (count == 0 && !closed && len > 0) {
			await();
		}
		int n = Math.min(len, count);
		if (n == 0 && len > 0) {
			return -1;
		}
		for (int i = 0; i < n; i++) {
			b[off + i] = ring[(head + i) % ring.length];
		}
		head = (head + n) % ring.length;
		count -= n;
		notifyAll();
		return n;
	}

	private synchronized void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			while (!closed && ring.length - count < Math.min(len, ring.length)) {
				await();
			}
			if (closed) {
				throw new IOException("ring buffer closed");
			}
			int n = Math.min(len, ring.length - count);
			for (int i = 0; i < n; i++) {
				ring[(head + count + i) % ring.length] = b[off + i];
			}
			count += n;
			off += n;
			len -= n;
			notifyAll();
		}
	}

	private void await() throws InterruptedIOException {
		try {
			wait();
		} catch (InterruptedException e) {
			throw new InterruptedIOException(e.getMessage());
		}
	}
}
