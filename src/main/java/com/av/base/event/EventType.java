/*
 * Event-type constants, registered by EnumType's constructor under its default key.
 */
package com.av.base.event;

public class EventType extends EnumType {
	static final long serialVersionUID = -1064017214669361020L;

	public EventType(int id, String name) {
		super(id, name);
	}

}
