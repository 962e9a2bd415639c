/*
 * Tests the in-memory network example and its connections. The example's main must print nine
 * greetings in order, and a connection closed twice must stay unregistered. An adapter subclass
 * must pair correctly with a plain device. Two clients connecting at the same moment must both be
 * accepted. In the threaded tests the client side runs on its own thread while the test thread
 * accepts with connect.
 */
package com.av.comm.example.mem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.av.comm.Connection;
import com.av.comm.NetworkDevice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MemNetworkExampleTest {

	@Test(timeout = 10000)
	public void nineGreetingsArriveInOrderThroughA32ByteRing() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output goes to an autoflushing capture stream, and the finally block restores stdout
		// even if main throws.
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
		// \R matches any line break; only the lines starting with "greetings" are kept.
		for (String line : out.toString().split("\\R")) {
			if (line.startsWith("greetings")) {
				greetings.add(line);
			}
		}
		// The greetings must come as 0 to 8 in exactly that order.
		assertEquals(expected, greetings);
	}

	/** A connection closed twice stays unregistered, so no transmission task can start on it. */
	@Test
	public void connectionClosedTwiceStaysUnregistered() throws Exception {
		MemNetworkDevice remote = new MemNetworkDevice("remote", "1:1:1:1:1");
		// The inner connection belongs to the remote device and serves as the peer of the outer
		// one, which belongs to the local adapter.
		Connection conn = new MemConnection(new MemNetworkAdapter("local", "0:0:0:0:0"), new MemConnection(remote, new HashMap<String, Object>()));
		conn.close();
		// The second close must not register the connection again.
		conn.close();
		assertFalse(conn.isRegistered());
	}

	/** An adapter subclass given a plain device as peer pairs it with a plain connection. */
	@Test(timeout = 10000)
	public void adapterSubclassPairsAPlainDevicePeer() throws Exception {
		final MemNetworkAdapterA adapter = new MemNetworkAdapterA("local", "0:0:0:0:0");
		final MemNetworkDevice remote = new MemNetworkDevice("remote", "1:1:1:1:1");
		// The client connects on its own thread, because the test thread accepts the connection
		// below.
		FutureTask<Connection> client = new FutureTask<Connection>(() -> adapter.connectToDevice(remote, null));
		new Thread(client).start();
		Connection server = adapter.connect(null);
		// Seen from the accepting side, the connection's device is the remote and its remote
		// device is the adapter.
		assertEquals(remote, server.getDevice());
		assertEquals(adapter, server.getRemoteDevice());
		assertTrue(server.isRegistered() && client.get().isRegistered());
		server.close();
		client.get().close();
	}

	/** Two clients that connect to one adapter at once (both create theirs together) are each handed over. */
	@Test(timeout = 10000)
	public void clientsConnectingAtOnceAreEachHandedOver() throws Exception {
		// Each createConnection waits at this two-party barrier until the other client reaches it
		// too, so both connections are created together; a timeout or interruption is swallowed,
		// and creation goes on.
		final CyclicBarrier bothCreating = new CyclicBarrier(2);
		final MemNetworkAdapter adapter = new MemNetworkAdapter("local", "0:0:0:0:0") {
			@Override
			protected Connection createConnection(NetworkDevice device, HashMap<String, Object> props) {
				try {
					bothCreating.await(1, TimeUnit.SECONDS);
				} catch (Exception e) {
				}
				return super.createConnection(device, props);
			}
		};
		for (final String name : new String[] { "one", "two" }) {
			new Thread(() -> adapter.connectToDevice(new MemNetworkDevice(name, name), null)).start();
		}
		// Gives both client threads time to reach the barrier before the test starts accepting.
		Thread.sleep(500);
		Connection first = adapter.connect(null), second = adapter.connect(null);
		// Sets compare the names regardless of which client was accepted first.
		assertEquals(Set.of("one", "two"), Set.of(first.getRemoteDevice().getName(), second.getRemoteDevice().getName()));
		first.close();
		second.close();
	}
}
