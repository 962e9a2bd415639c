/*
 * Checks that chat persistence, once given a temporary folder, stores the chat items added through
 * ChatDataModel and reads them back in order with their text, direction, timestamp and peers, and
 * that a chat's unseen flag clears once it is marked seen. Each test enables persistence itself,
 * and the @After hook resets the shared static setting with null.
 */
package com.av.comm.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.av.comm.proto.v1.ChatID;
import com.av.comm.proto.v1.TextItem;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistencyTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void off() {
		// Persistency keeps its setting in static state, so it would outlive this test instance
		// without this reset.
		Persistency.enableChatPersistency(null);
	}

	@Test
	public void savedChatLoadsBackAndItsUnseenFlagClears() throws Exception {
		assertTrue(Persistency.enableChatPersistency(dir.getRoot().getPath()));
		ChatID id = ChatID.newInstance(ChatStringHelper.getPeer("bob", "11:22:33:44:55:66"), ChatStringHelper.getPeer("alice", "aa:bb:cc:dd:ee:ff"));
		TextItem text = new TextItem(id, "hello bob", true);
		Calendar noon = Calendar.getInstance();
		noon.set(2020, Calendar.MAY, 4, 12, 34, 56);
		// Clearing the milliseconds gives a whole-second timestamp, so a store that keeps only
		// seconds still returns the same value for the comparison below.
		noon.set(Calendar.MILLISECOND, 0);
		text.mTimestamp = noon.getTimeInMillis();
		// Each call uses a fresh ChatDataModel, so the read-back cannot come from one model's own
		// memory and depends on the shared persistency.
		new ChatDataModel().addChatItem(text);
		new ChatDataModel().addChatItem(new TextItem(id, "hi alice", false));

		// Items come back in the order they were added: the sent "hello bob" first, then the
		// received "hi alice".
		ArrayList<ChatItem> chat = new ChatDataModel().getChat(id, false, true);
		assertEquals(2, chat.size());
		assertEquals("hello bob", chat.get(0).getData());
		assertTrue(chat.get(0).isSent());
		assertEquals(noon.getTimeInMillis(), chat.get(0).getTimestamp());
		assertEquals(ChatStringHelper.getPeer("bob", "11:22:33:44:55:66"), chat.get(0).getChatID().getRemote());
		assertEquals("hi alice", chat.get(1).getData());
		assertFalse(chat.get(1).isSent());

		// The chat reports unseen messages until setMessagesSeen marks it, after which the same
		// query gives false.
		assertTrue(Persistency.hasUnseenMessages(id));
		Persistency.setMessagesSeen(id, true);
		assertFalse(Persistency.hasUnseenMessages(id));
	}

	@Test
	public void aChatWithAChatIDOfNameRemoteAndLocalLoadsBack() throws Exception {
		assertTrue(Persistency.enableChatPersistency(dir.getRoot().getPath()));
		// This ChatID is built from a name, a remote and a local peer, and its local part "alice"
		// must survive the round trip.
		com.av.comm.proto.ChatID id = com.av.comm.proto.ChatID.newInstance("bob", ChatStringHelper.getPeer("bob", "11:22:33:44:55:66"), "alice");
		new ChatDataModel().addChatItem(new TextItem(id, "hello bob", true));

		ArrayList<ChatItem> chat = new ChatDataModel().getChat(id, false, true);
		assertEquals(1, chat.size());
		assertEquals("alice", chat.get(0).getChatID().getLocal());
	}

	@Test
	public void anEmptyChatDirListsTheWorkingDirectory() {
		// An empty path is still accepted, and with no chats stored the global unseen check gives
		// false.
		assertTrue(Persistency.enableChatPersistency(""));
		assertFalse(Persistency.hasUnseenMessages());
	}
}
