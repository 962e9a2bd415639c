/*
 * Tests the v1 ChatProtocol with two instances that use 100-byte chunks over in-memory adapters.
 * link() makes both ends of a connection at the same time and tells each protocol its end is open,
 * which starts their ping and ack exchange. Bob's listener puts the data of each received text and
 * each completed file into bobReceived, and the tests take from that queue. Tests without a link
 * take frames from getChatItemDataIterator and feed them straight into process.
 */
package com.av.comm.proto.v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.av.base.event.EventListener;
import com.av.comm.CommStack;
import com.av.comm.Connection;
import com.av.comm.example.mem.MemNetworkAdapter;
import com.av.comm.proto.ChatDataModel;
import com.av.comm.proto.ChatItem;
import com.av.comm.proto.Persistency;
import com.av.comm.proto.Protocol;
import com.av.comm.proto.ChatStringHelper;
import com.av.comm.types.CommEvent;
import com.av.comm.types.MappedData;
import com.av.comm.types.MappedData1;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Two chat protocols with 100-byte chunks, joined by an in-memory link where a test needs it. */
public class ChatProtocolTest {

	/**
	 * Holds the files sent in the file tests and, through the store prefix, the files bob stores.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final MemNetworkAdapter aliceAdapter = new MemNetworkAdapter("alice", "0:0:0:0:1");
	private final MemNetworkAdapter bobAdapter = new MemNetworkAdapter("bob", "0:0:0:0:2");
	/**
	 * The second argument is the chunk size, so every frame either side sends is at most 100
	 * bytes.
	 */
	private final ChatProtocol alice = new ChatProtocol(ChatID.class, 100);
	private final ChatProtocol bob = new ChatProtocol(ChatID.class, 100);
	/**
	 * A text event puts its text here, and a file-complete event puts the path of the stored file.
	 */
	private final BlockingQueue<String> bobReceived = new LinkedBlockingQueue<String>();
	/**
	 * Only link() sets it, so unlink can tell whether there is a connection to close.
	 */
	private Connection aliceToBob;

	@Before
	public void listen() {
		alice.init(aliceAdapter);
		bob.init(bobAdapter);
		bob.addListener(new EventListener<CommEvent, ChatItem>() {
			@Override
			public boolean onEvent(CommEvent event, Object source, ChatItem item, Object id, boolean result) {
				bobReceived.add(item.getData());
				// Handing back the incoming result leaves the event outcome unchanged for other
				// listeners.
				return result;
			}
		}, ChatProtocol.EventTextReceived, ChatProtocol.EventFileComplete);
	}

	private void link() throws Exception {
		// One end is made on a new thread while this thread waits in connect, and client.get gives
		// up after five seconds.
		FutureTask<Connection> client = new FutureTask<Connection>(new Callable<Connection>() {
			@Override
			public Connection call() {
				return bobAdapter.connectToDevice(aliceAdapter, null);
			}
		});
		new Thread(client).start();
		Connection bobToAlice = bobAdapter.connect(null);
		aliceToBob = client.get(5, TimeUnit.SECONDS);
		// Each protocol is handed its end as if the stack had reported the connection opened.
		alice.onEvent(CommStack.EventConnectionOpened, null, aliceToBob, null, false);
		bob.onEvent(CommStack.EventConnectionOpened, null, bobToAlice, null, false);
	}

	@After
	public void unlink() throws Exception {
		// Tests that never call link() leave this null.
		if (aliceToBob != null) {
			aliceToBob.close();
		}
	}

	private ChatID toBob() {
		// The chat ID has bob at bob's adapter address as its remote and alice as its local peer.
		return (ChatID) alice.newChatID(ChatStringHelper.getPeer("bob", "0:0:0:0:2"), ChatStringHelper.getPeer("alice", "0:0:0:0:1"));
	}

	@Test(timeout = 5000)
	public void pingAndAckFillBothUserLists() throws Exception {
		link();
		// each side pings on the opened connection, the other acks
		while (names(alice.getDataModel()).isEmpty() || names(bob.getDataModel()).isEmpty()) {
			// Polls until both user lists have an entry, and the five-second test timeout bounds
			// the wait.
			Thread.sleep(10);
		}
		assertEquals("[bob]", names(alice.getDataModel()));
		assertEquals("[alice]", names(bob.getDataModel()));
	}

	@Test(timeout = 5000)
	public void longTextArrivesInChunksThatJoinToTheText() throws Exception {
		link();
		StringBuilder text = new StringBuilder();
		// Appends "text n " pieces, where n is the current length, until 250 is reached: 7, 14, 22
		// and so on up to 246, after which "text 246 " brings it to 255 characters.
		while (text.length() < 250) {
			text.append("text ").append(text.length()).append(' ');
		}
		alice.send(new TextItem(toBob(), text.toString(), true), false);
		String joined = "";
		// The text is expected as exactly three received items, which joined in arrival order must
		// equal the whole.
		for (int i = 0; i < 3; i++) {
			joined += bobReceived.take();
		}
		assertEquals(text.toString(), joined);
	}

	@Test(timeout = 5000)
	public void fileEndingOnAFullFragmentIsStoredWhole() throws Exception {
		link();
		// 240 bytes = 8 fragments of 30 (100-byte chunk less header and names)
		byte[] content = new byte[240];
		for (int i = 0; i < content.length; i++) {
			// Byte values 0 to 239 make any lost or reordered fragment show up in the content
			// comparison.
			content[i] = (byte) i;
		}
		File file = dir.newFile("data.bin");
		Files.write(file.toPath(), content);
		// Bob stores a received file as this prefix followed by the file name, which here gives
		// bob_data.bin in the temporary folder.
		Persistency.setFileStorePrefix(dir.getRoot() + File.separator + "bob_");
		alice.send(new FileItem(toBob(), file.getPath(), true), false);
		File received = new File(dir.getRoot(), "bob_data.bin");
		// The file-complete event carries the path of the stored file as its data.
		assertEquals(received.getPath(), bobReceived.take());
		assertArrayEquals(content, Files.readAllBytes(received.toPath()));
	}

	@Test(timeout = 5000)
	public void anEmptyFileIsStoredToo() throws Exception {
		link();
		// A zero-byte file still has to produce a completion event and a stored path.
		File file = dir.newFile("empty.bin");
		Persistency.setFileStorePrefix(dir.getRoot() + File.separator + "bob_");
		alice.send(new FileItem(toBob(), file.getPath(), true), false);
		assertEquals(new File(dir.getRoot(), "bob_empty.bin").getPath(), bobReceived.take());
	}

	@Test
	public void aShortFileEndsItsFragmentsOnce() throws Exception {
		File file = dir.newFile("short.txt");
		Files.write(file.toPath(), "short".getBytes());
		Iterator<MappedData> frames = alice.getChatItemDataIterator(new FileItem(toBob(), file.getPath(), true));
		// Drains every frame of a five-byte file without any connection.
		while (frames.hasNext()) {
			frames.next();
		}
		// the file is not opened for a second round
		assertFalse(frames.hasNext());
	}

	@Test(timeout = 5000)
	public void aQueuedSendThatThrowsLeavesTheQueueRunning() throws Exception {
		link();
		// The second argument queues the send, and a null text makes this queued send throw, yet
		// the next queued item must still reach bob.
		alice.send(new TextItem(toBob(), null, true), true);
		alice.send(new TextItem(toBob(), "after", true), true);
		assertEquals("after", bobReceived.take());
	}

	@Test
	public void aPlainProtocolMakesItsConfiguredChatID() {
		// A plain Protocol configured with the v1 ChatID class decodes alice's frame and raises a
		// data event with that item.
		Protocol plain = new Protocol(ChatID.class);
		final BlockingQueue<ChatItem> items = new LinkedBlockingQueue<ChatItem>();
		plain.addListener(new EventListener<CommEvent, ChatItem>() {
			@Override
			public boolean onEvent(CommEvent event, Object source, ChatItem item, Object id, boolean result) {
				items.add(item);
				return result;
			}
		}, CommStack.EventDataReceived);
		// "hi" fits in one chunk, so the first frame holds the whole message.
		MappedData frame = alice.getChatItemDataIterator(new TextItem(toBob(), "hi", true)).next();
		plain.process(CommStack.EventDataReceived, null, frame, null, false);
		// The frame's sender, alice, becomes the name of the ChatID built from the configured
		// class.
		assertEquals("alice", items.poll().getChatID().getName());
	}

	@Test(timeout = 5000)
	public void aDuplicateIsDropped() throws Exception {
		Iterator<MappedData> frames = alice.getChatItemDataIterator(new TextItem(toBob(), "once", true));
		MappedData frame = frames.next();
		// A copy with a cloned buffer lets the same bytes be processed twice without sharing the
		// iterator's array.
		MappedData1 copy = new MappedData1(frame.getSize());
		copy.setBuffer(frame.getBuffer().clone(), false);

		bob.process(CommStack.EventDataReceived, null, copy, null, false);
		// The repeated frame makes process return false and raise no second text event, which the
		// 200 ms empty poll checks.
		assertFalse(bob.process(CommStack.EventDataReceived, null, copy, null, false));
		assertEquals("once", bobReceived.take());
		assertNull(bobReceived.poll(200, TimeUnit.MILLISECONDS));
	}

	/**
	 * Joins the users' names with commas inside brackets, such as "[bob]" for one user, and gives
	 * "" when the list is empty.
	 */
	private static String names(ChatDataModel model) {
		StringBuilder names = new StringBuilder();
		for (ChatDataModel.UserEntry user : model.getUsers()) {
			names.append(names.length() == 0 ? "" : ",").append(user.getID().getName());
		}
		return names.length() == 0 ? "" : "[" + names + "]";
	}
}
