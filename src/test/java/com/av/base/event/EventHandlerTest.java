/*
 * Checks how EventHandlerImpl treats listeners of Value.eWritten. A listener's exception reaches
 * the caller of fireEvent without unsubscribing that listener or changing its place. A listener
 * that removes itself during its own callback stays removed. An event type read back through Java
 * serialization is the same constant. Listeners come from listener(), and each records its name in
 * calls, which keeps growing across the fire calls of one test.
 */
package com.av.base.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.av.base.types.Value;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventHandlerTest {

	/**
	 * JUnit makes a new instance for every test method, so each test starts with an empty handler
	 * and an empty record.
	 */
	private final EventHandlerImpl<Value.Event, Object> handler = new EventHandlerImpl<Value.Event, Object>(Value.Event.class);
	private final List<String> calls = new ArrayList<String>();

	/** Records its name; throws on its first call, or removes itself, if told to. */
	private EventListener<Value.Event, Object> listener(final String name, final boolean throwOnce, final boolean removeSelf) {
		return new EventListener<Value.Event, Object>() {
			// Kept per listener, so only the first call throws.
			private boolean thrown;

			@Override
			public boolean onEvent(Value.Event eventType, Object source, Object eventData, Object eventMetadata, boolean eventCommitted) {
				calls.add(name);
				// The removal happens while the handler is still dispatching this event.
				if (removeSelf) handler.removeListener(this, eventType);
				if (throwOnce && !thrown) {
					thrown = true;
					throw new IllegalStateException(name);
				}
				return false;
			}
		};
	}

	private void fire() {
		handler.fireEvent(Value.eWritten, this, null, null, false);
	}

	@Test
	public void aThrowingListenerStaysSubscribedInItsPlace() {
		handler.addListener(listener("a", true, false), Value.eWritten);
		handler.addListener(listener("b", false, false), Value.eWritten);
		try {
			fire();
			// fail throws an AssertionError, which the catch below does not swallow, so the test
			// fails if the exception is not passed on.
			fail("the listener's exception is not passed on");
		} catch (IllegalStateException expected) {
		}
		// Drops the first round's names so that only the second round is checked; "a" still comes
		// before "b", which shows registration order is kept.
		calls.clear();
		fire();
		assertEquals("[a, b]", calls.toString());
	}

	@Test
	public void aListenerRemovingItselfInItsCallbackStaysRemoved() {
		handler.addListener(listener("a", false, true), Value.eWritten);
		handler.addListener(listener("b", false, false), Value.eWritten);
		fire();
		fire();
		// The first fire reaches a, which removes itself, and then b; the second reaches only b.
		assertEquals("[a, b, b]", calls.toString());
	}

	@Test
	public void anEventTypeReadBackIsTheRunningConstant() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(Value.eWritten);
		out.close();
		Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// assertSame checks identity, not just equality.
		assertSame(Value.eWritten, read);
	}
}
