package com.av.base.sync;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EventTest {

	@Test(timeout = 5000)
	public void autoResetClearsAFlagThatWasAlreadySet() throws Exception {
		Event event = new Event(true, false);
		event.setEvent();
		// the waiter passes at once and takes the signal, so the next waiter must wait again
		event.waitFor();
		assertFalse(event.isSignaled());
	}
}
