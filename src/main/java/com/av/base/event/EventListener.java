package com.av.base.event;

/**
 * The returned value is ORed into the result that later listeners receive as eventCommitted.
 */
public interface EventListener<E extends EventType, T> {
	/**
	 * Executed when an Event is fired
	 * @param eventType Type of Event
	 * @param source Source of the Event
	 * @param eventData Data
	 * @param eventMetadata Metadata associated with Data
	 * @param eventCommitted Combined result of the start state and the listeners called before
	 * @return Result that is combined with the results of the other listeners
	 */
	public boolean onEvent(E eventType, Object source, T eventData, Object eventMetadata, boolean eventCommitted);
}
