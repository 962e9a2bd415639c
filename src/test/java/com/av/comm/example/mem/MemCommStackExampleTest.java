/*
 * Runs three in-memory comm stacks with chat protocols, connects A to B and to C, and checks the
 * group texts each stack's text listener receives. A is the only stack linked to both others, so
 * C's text reaches B only by being forwarded through A. A must see only C's text, C only A's, and
 * B both, in any order.
 */
package com.av.comm.example.mem;

import static org.junit.Assert.assertEquals;

import com.av.base.event.EventListener;
import com.av.comm.CommStack;
import com.av.comm.proto.ChatItem;
import com.av.comm.proto.v1.ChatID;
import com.av.comm.proto.v1.ChatProtocol;
import com.av.comm.proto.v1.TextItem;
import com.av.comm.types.CommEvent;

import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class MemCommStackExampleTest {

	/** The demo's three stacks: A connects to B and C, A and C send group texts. */
	@Test(timeout = 10000)
	public void groupTextsReachTheOtherStacksForwardedThroughA() throws Exception {
		MemNetworkAdapterA a = new MemNetworkAdapterA("commStackAdapterA", "0:0:0:0:0");
		MemNetworkAdapterB b = new MemNetworkAdapterB("CommStackAdapterB", "1:1:1:1:1");
		MemNetworkAdapterC c = new MemNetworkAdapterC("CommStackAdapterC", "2:2:2:2:2");
		CommStack[] stacks = { stack(a), stack(b), stack(c) };
		// Copy-on-write lists, because listeners add on the link threads while the test thread
		// polls the sizes.
		List<List<String>> received = new CopyOnWriteArrayList<List<String>>();
		for (CommStack stack : stacks) {
			final List<String> texts = new CopyOnWriteArrayList<String>();
			received.add(texts);
			stack.addListener(new EventListener<CommEvent, Object>() {
				@Override
				public boolean onEvent(CommEvent event, Object source, Object item, Object id, boolean result) {
					texts.add(((ChatItem) item).getData());
					// Hands back the result it was given, unchanged.
					return result;
				}
			}, ChatProtocol.EventTextReceived);
			// Every stack's server is activated before any connection is made.
			stack.getServer().activate(MemNetworkAdapter.getDefaultParameter());
		}
		HashMap<String, Object> parameters = MemNetworkDevice.getDefaultParameter();
		parameters.put("bufsize", 256);
		a.connectToDevice(b, parameters);
		a.connectToDevice(c, parameters);
		// Waits until both links are up on all three sides; the test timeout bounds the wait.
		while (a.getConnections().size() < 2 || b.getConnections().isEmpty() || c.getConnections().isEmpty()) {
			Thread.sleep(10);
		}

		send(stacks[0], "hello world!");
		send(stacks[2], "hello guys!");
		// Four deliveries are expected in all, since each text reaches the two stacks other than
		// its sender; the stacks are shut down before the assertions run.
		while (received.get(0).size() + received.get(1).size() + received.get(2).size() < 4) {
			Thread.sleep(10);
		}
		for (CommStack stack : stacks) {
			stack.shutdown(0);
		}
		assertEquals("[hello guys!]", received.get(0).toString());
		// Compared as sets, because the order in which B gets the two texts is not fixed.
		assertEquals(new TreeSet<String>(List.of("hello world!", "hello guys!")), new TreeSet<String>(received.get(1)));
		assertEquals("[hello world!]", received.get(2).toString());
	}

	private static CommStack stack(MemNetworkAdapter adapter) {
		return new CommStack(adapter, new ChatProtocol(ChatID.class, 1024));
	}

	private static void send(CommStack stack, String text) {
		// The chat ID ("*", "*") addresses the group chat, as ChatActivity does when no user is
		// given.
		stack.getProtocol().send(new TextItem(stack.getProtocol().newChatID("*", "*"), text, true), false);
	}
}
