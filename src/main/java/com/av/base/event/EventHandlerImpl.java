/*
 * Keeps one ordered, duplicate-free listener list per event type and calls that list in order when
 * the type fires. The map lock guards only finding or creating a list; each list is then locked on
 * its own for changes and firing. Add or remove with no event types applies to every type
 * registered under the handler's class key.
 */
package com.av.base.event;

import java.util.ArrayList;
import java.util.HashMap;

public class EventHandlerImpl<E extends EventType, T> implements EventHandler<E, T> {
	/**
	 * Lists are created on first add and never taken out, so a list emptied by removal stays in
	 * the map.
	 */
	protected final HashMap<E, ArrayList<EventListener<E, T>>> listenerMap = new HashMap<E, ArrayList<EventListener<E, T>>>();
	
	private final Class<E> enumClass;
	
	public EventHandlerImpl(Class<E> cls) {
		enumClass = cls;
	}

	private boolean addToListeners(E eType, EventListener<E, T> listener) {
		ArrayList<EventListener<E, T>> eList;
		synchronized (listenerMap) {
			eList = listenerMap.get(eType);
			if (eList == null) {
				listenerMap.put(eType, eList = new ArrayList<EventListener<E, T>>());
			}
		}
		
		synchronized (eList) {
			if (eList.contains(listener)) return false;
			return eList.add(listener);
		}
	}
	
	@Override
	public boolean addListener(EventListener<E, T> listener, E... eventTypes) {
		boolean ret = false;
		if (listener == null) return ret;
		
		// An empty varargs array means all registered types; the result is true if any single add
		// succeeded.
		if (eventTypes.length == 0) {
			ret = false;
			for (EnumType e : EventType.getRegisteredEnumTypes(enumClass)) {
				ret |= addToListeners((E)e, listener);
			}
		} else {
			for (E eType : eventTypes) {
				if (eType == null) continue;
				else ret |= addToListeners(eType, listener);
			}
		}
		
		return ret;
	}

	private boolean removeFromListeners(E eType, EventListener<E, T> listener) {
		ArrayList<EventListener<E, T>> eList;
		synchronized (listenerMap) {
			eList = listenerMap.get(eType);
			if (eList == null) return false;
		}
		
		synchronized (eList) {
			return eList.remove(listener);
		}
	}
	
	@Override
	public boolean removeListener(EventListener<E, T> listener, E... eventTypes) {
		boolean ret = false;
		if (listener == null) return ret;
		else if (eventTypes.length == 0) {
			ret = false;
			for (EnumType e : EventType.getRegisteredEnumTypes(enumClass)) {
				ret |= removeFromListeners((E)e, listener);
			}
		} else {
			for (E eType : eventTypes) {
				if (eType == null) continue;
				else ret |= removeFromListeners(eType, listener);
			}
		}
		
		return ret;
	}
	
	public boolean fireEvent(E eventType, Object source, T eventData, Object eventMetadata, boolean eventCommitted) {
		boolean ret = false;
		ArrayList<EventListener<E, T>> eList;
		synchronized (listenerMap) {
			eList = listenerMap.get(eventType);
		}
		if (eList != null) {
			synchronized (eList) {
				ret = eventCommitted;
				// A copy is walked, so the list keeps its order and changes only through add and
				// removeListener, even when a listener throws. Listeners run while the list lock is held.
				for (EventListener<E, T> e : new ArrayList<EventListener<E, T>>(eList)) {
					// Each listener receives the OR of eventCommitted and the earlier results.
					// With a start of false and results false, true, false, the third listener
					// sees true and fireEvent returns true.
					ret |= e.onEvent(eventType, source, eventData, eventMetadata, ret);
				}
			}
		}
		return ret;
	}
}
