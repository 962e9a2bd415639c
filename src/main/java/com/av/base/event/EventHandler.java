/*
 * Contract for attaching and detaching listeners on event types E that carry data T.
 */
package com.av.base.event;

public interface EventHandler<E extends EventType, T> {
	public boolean addListener(EventListener<E, T> listener, E... eventTypes);
	public boolean removeListener(EventListener<E, T> listener, E... eventTypes);
}
