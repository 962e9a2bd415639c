/*
 * An event type made of an int and a name, which reports CommEvent.class as its registration
 * class.
 */
package com.av.comm.types;

import com.av.base.event.EventType;

public class CommEvent extends EventType {

    static final long serialVersionUID = -4802378267831539327L;

    @Override
    protected Class getRegistrationClassType() {
        return CommEvent.class;
    }

    public CommEvent(int value, String name) {
        super(value, name);
    }
}
